/*
 * Translates between JDBC Timestamps and Joda DateTimes for persistence. Reads attach the JVM
 * default zone to the stored instant, and writes keep only the instant's milliseconds. The two
 * override methods just delegate to these helpers, passing nulls through.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter
import java.sql.Timestamp
import java.util.TimeZone
import org.jetbrains.annotations.Nullable
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/**
 * This converter applies to ALL DateTime fields in the application.
 * Converts between SQL java.sql.Timestamp and Joda-Time DateTime.
 * 
 * Important: We specify DateTimeZone.forTimeZone(TimeZone.getDefault()) to ensure
 * the timezone of the Java process is respected when reconstructing DateTime from Timestamp.
 */
@Converter(autoApply = true)
class TimestampDateTimeConverter : AttributeConverter<DateTime?, Timestamp?> {
    @Nullable
    fun toDateTime(@Nullable value: Timestamp?): DateTime? {
        return value?.let {
            // The default zone is looked up on every read, so changing it at runtime changes how
            // later reads present the same stored instant.
            DateTime(it.time, DateTimeZone.forTimeZone(TimeZone.getDefault()))
        }
    }

    /**
     * The zone is dropped here: 10:00 at UTC+2 and 08:00 UTC hold the same millis and so produce
     * the same Timestamp.
     */
    @Nullable
    fun toTimestamp(@Nullable value: DateTime?): Timestamp? =
        value?.let { Timestamp(it.toDateTime().millis) }

    @Nullable
    override fun convertToEntityAttribute(@Nullable dbData: Timestamp?): DateTime? = toDateTime(dbData)

    @Nullable
    override fun convertToDatabaseColumn(@Nullable attribute: DateTime?): Timestamp? = toTimestamp(attribute)
}
