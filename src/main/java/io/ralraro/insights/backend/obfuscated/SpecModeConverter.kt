/*
 * A JPA attribute converter that stores a SpecMode as its value string and turns a column back
 * into one through SpecMode.resolve.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

@Converter
class SpecModeConverter : AttributeConverter<SpecMode, String> {
    override fun convertToDatabaseColumn(attribute: SpecMode): String = attribute.value

    override fun convertToEntityAttribute(dbData: String): SpecMode = SpecMode.resolve(dbData, 0, "")
}
