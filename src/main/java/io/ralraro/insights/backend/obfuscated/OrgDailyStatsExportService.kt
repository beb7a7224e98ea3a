/*
 * Turns export rows into CSV, passes the CSV through ExportPayloadCodec.encode and stores it as
 * the single export for an org and date, replacing any earlier one. Reading goes the other way:
 * the org's latest stats date is found, the export for that date is loaded and its payload is
 * passed back through ExportPayloadCodec.decode.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsExportRow
import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsExport
import java.time.LocalDate
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.OrgDailyStatsExportService")
class OrgDailyStatsExportService(
    private val statsRepository: OrgDailyStatsRepository,
    private val exportRepository: OrgDailyStatsExportRepository,
    private val csvWriter: OrgDailyStatsExportCsvWriter
) {
    /**
     * from may be null but to may not. The stored bytes are encoded, so any reader of csvContent
     * must decode them with the same codec.
     */
    fun generateExport(orgId: String, date: LocalDate, rows: List<OrgDailyStatsExportRow>, from: LocalDateTime?, to: LocalDateTime) {
        val csvContent = csvWriter.toCsv(rows)
        saveExport(orgId, date, ExportPayloadCodec.encode(csvContent), from, to)
    }

    private fun saveExport(orgId: String, date: LocalDate, csv: ByteArray, from: LocalDateTime?, to: LocalDateTime) {
        exportRepository.replaceExport(OrgDailyStatsExport(orgId = orgId, date = date, csvContent = csv, latestBuildTsConsidered = from, materializedAt = to))
    }

    fun findExport(orgId: String, date: LocalDate): OrgDailyStatsExport? =
        exportRepository.findByOrgIdAndDate(orgId, date)

    /**
     * Returns null if the org has no stats, or if no export exists for the latest stats date. An
     * export saved under an earlier date is never used as a fallback.
     */
    fun getLatestExportCsv(orgId: String): Pair<LocalDate, ByteArray>? {
        val date = statsRepository.findLatestByOrg(orgId)?.date ?: return null
        return findExport(orgId, date)?.csvContent?.let { ExportPayloadCodec.decode(it) }?.let { date to it }
    }
}
