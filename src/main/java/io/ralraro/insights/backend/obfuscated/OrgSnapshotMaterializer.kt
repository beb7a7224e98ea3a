/*
 * Builds each organization's daily contract statistics for a date from snapshot queries and writes
 * them out. materializeDailyStats loops over eligible orgs and calls materializeOrganization for
 * each one, and each call runs in its own transaction. That call gathers a contract snapshot and
 * derives operation summaries, export rows and spec roll-ups. It then replaces the spec summaries,
 * generates the export and upserts the stats row. For the current day it also recomputes and
 * caches the contracts overview.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgContractSnapshot
import io.ralraro.insights.backend.internal.models.domain.OrgDailyContractStats
import io.ralraro.insights.backend.internal.models.domain.rollUpToSpecSummaries
import io.ralraro.insights.backend.internal.models.domain.toOperationsExportRows
import java.time.LocalDate
import java.time.LocalDateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.support.TransactionTemplate

@Service
@Qualifier("ralraro.OrgSnapshotMaterializer")
class OrgSnapshotMaterializer(
    private val statsWriter: OrgDailyStatsRepository,
    private val contractSummaryWriter: OrgDailyStatsSpecSummaryRepository,
    private val exportRowsWriter: OrgDailyStatsExportService,
    private val snapshotSource: OrgDailyStatsSnapshotRepository,
    private val overviewService: ContractsOverviewService,
    private val transactionTemplate: TransactionTemplate,
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Returns the number of eligible orgs, including any that materializeOrganization skipped for
     * having no data. An exception from one org stops the loop, while orgs already processed keep
     * their committed transactions.
     */
    fun materializeDailyStats(date: LocalDate, now: LocalDateTime): Int {
        val orgIds = snapshotSource.findEligibleOrgIds(date)
        orgIds.forEach { materializeOrganization(it, date, now) }

        logger.info("Materialized org_daily_stats for date={} rows={}", date, orgIds.size)
        return orgIds.size
    }

    fun materializeOrganization(orgId: String, date: LocalDate, now: LocalDateTime) {
        transactionTemplate.executeWithoutResult {
        val snapshot = buildContractSnapshot(date, orgId)
            val operations = snapshot.toOperationSummaries()
            val exportRows = operations.toOperationsExportRows()
            val specOperationRows = operations.rollUpToSpecSummaries(now)
            val contractStats = OrgDailyContractStats.from(orgId, specOperationRows)

            // Nothing is written when no contract stats come from the rows and no build timestamp
            // exists. If either one is present, the org is written, and null stats become zero
            // counts.
            if (contractStats == null && snapshot.latestBuildTsConsidered == null) {
                return@executeWithoutResult
            }

            // These writes share this transaction, so an exception in any of them rolls back all
            // of this org's writes.
            contractSummaryWriter.replaceSpecSummaries(orgId, date, specOperationRows)
            exportRowsWriter.generateExport(orgId, date, exportRows, snapshot.latestBuildTsConsidered, now)
            statsWriter.upsert(
                statsWriter.createStats(
                    orgId = orgId,
                    date = date,
                    testedOperationsCount = contractStats?.testedOperationsCount ?: 0,
                    providerOnlyOperationsCount = contractStats?.providerOnlyOperationsCount ?: 0,
                    providerConsumerOperationsCount = contractStats?.providerConsumerOperationsCount ?: 0,
                    consumerOnlyOperationsCount = contractStats?.consumerOnlyOperationsCount ?: 0,
                    mockedOperationsCount = contractStats?.mockedOperationsCount ?: 0,
                    totalOperationsCountInCentralRepo = contractStats?.totalOperationsCountInCentralRepo ?: 0,
                    latestBuildTsConsidered = snapshot.latestBuildTsConsidered,
                    materializedAt = now,
                )
            )

            // The cached overview is refreshed only when materializing today's date and a build
            // timestamp exists. That timestamp serves as the cache version.
            if (date == now.toLocalDate() && snapshot.latestBuildTsConsidered != null) {
                val overview = overviewService.computeOverview(orgId, snapshot.latestBuildTsConsidered, workspaceId = null)
                overviewService.cacheOverview(orgId, overview, statsFromTs = snapshot.latestBuildTsConsidered, statsToTs = now)
            }
        }
    }

    private fun buildContractSnapshot(
        date: LocalDate,
        orgId: String,
        serviceName: String? = null,
    ): OrgContractSnapshot {
        // All three queries take the same date, org and service filter. Here serviceName is always
        // left null, so the snapshot covers the whole org.
        val latestBuildTs = snapshotSource.findLatestBuildTs(date, orgId, serviceName)
        val centralRepoCounts = snapshotSource.findCentralRepoOperations(date, orgId, serviceName)
        val serviceIntegrationCounts = snapshotSource.findServiceOperations(date, orgId, serviceName)

        return OrgContractSnapshot(
            orgId = orgId,
            date = date,
            centralOperations = centralRepoCounts,
            serviceOperations = serviceIntegrationCounts,
            latestBuildTsConsidered = latestBuildTs
        )
    }
}
