/*
 * Maps Joda Duration entity fields to a nullable Long column of milliseconds and back, and
 * autoApply makes the persistence provider use it for every Duration attribute without per-field
 * annotation.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import org.jetbrains.annotations.Nullable
import org.joda.time.Duration

@Converter(autoApply = true)
class DurationConverter : AttributeConverter<Duration?, Long?> {
    /**
     * A stored 1500 becomes a 1.5 second Duration, and null stays null in both directions.
     */
    @Nullable
    fun toDuration(@Nullable value: Long?): Duration? = value?.let { Duration(it) }

    @Nullable
    fun toMillis(@Nullable value: Duration?): Long? = value?.millis

    @Nullable
    override fun convertToEntityAttribute(@Nullable dbData: Long?): Duration? = toDuration(dbData)

    @Nullable
    override fun convertToDatabaseColumn(@Nullable attribute: Duration?): Long? = toMillis(attribute)
}
