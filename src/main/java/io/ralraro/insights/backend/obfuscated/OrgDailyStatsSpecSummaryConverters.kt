/*
 * JPA converters that store spec-summary service data as JSON text and read it back. A null value
 * becomes an empty list or an empty services object in both directions.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummaryServiceRef
import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummaryServices
import jakarta.persistence.AttributeConverter
import jakarta.persistence.Converter

/**
 * One mapper shared by both converters, built with Jackson's Kotlin module rather than taken from
 * the application configuration.
 */
private val summaryJson = jacksonObjectMapper()

/** Stores a list of service refs as a JSON array. */
@Converter
class OrgDailyStatsSpecSummaryServiceRefListConverter : AttributeConverter<List<OrgDailyStatsSpecSummaryServiceRef>, String> {
    // A null list is stored as an empty JSON array, so the column never holds null from this
    // converter.
    override fun convertToDatabaseColumn(attribute: List<OrgDailyStatsSpecSummaryServiceRef>?): String =
        summaryJson.writeValueAsString(attribute.orEmpty())

    // readValue takes the list element type from the declared return type. A null column reads as
    // an empty list.
    override fun convertToEntityAttribute(dbData: String?): List<OrgDailyStatsSpecSummaryServiceRef> =
        dbData?.let { summaryJson.readValue(it) } ?: emptyList()
}

/** Stores providers and consumers together as one JSON object. */
@Converter
class OrgDailyStatsSpecSummaryServicesConverter : AttributeConverter<OrgDailyStatsSpecSummaryServices, String> {
    /**
     * A null value is stored as a default services object.
     */
    override fun convertToDatabaseColumn(attribute: OrgDailyStatsSpecSummaryServices?): String =
        summaryJson.writeValueAsString(attribute ?: OrgDailyStatsSpecSummaryServices())

    /**
     * A null column reads as a default services object.
     */
    override fun convertToEntityAttribute(dbData: String?): OrgDailyStatsSpecSummaryServices =
        dbData?.let { summaryJson.readValue(it) } ?: OrgDailyStatsSpecSummaryServices()
}
