/*
 * Serves an org's contracts overview from the cache, falls back to building it from the org's
 * latest daily stats, and lastly returns an empty response listing the known protocols. A build
 * takes the service graph and warnings from StatsAggregator, test coverage from
 * ServiceListingService and protocols from ProtocolsProvider. computeOverview stores nothing, so a
 * caller who wants its result cached must call cacheOverview afterwards.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStats
import io.ralraro.insights.backend.internal.models.dtos.response.contracts.ContractsOverviewResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

@Service
@Qualifier("ralraro.ContractsOverviewService")
class ContractsOverviewService(
    private val statsAggregator: StatsAggregator,
    private val serviceListingService: ServiceListingService,
    private val protocolsProvider: ProtocolsProvider,
    private val cache: ContractsOverviewCache,
    private val dailyStatsRepository: OrgDailyStatsRepository
) {
    @Transactional
    fun getOrCompute(orgId: String): ContractsOverviewResponse =
        cache.findCached(orgId)
            ?: buildFromLatestStats(orgId)
            ?: ContractsOverviewResponse.empty(protocolsProvider.getAllProtocols())

    fun computeOverview(
        orgId: String,
        statsToTs: LocalDateTime,
        workspaceId: String?
    ): ContractsOverviewResponse {
        val graph = statsAggregator.buildServiceGraph(orgId, statsToTs, workspaceId)

        return ContractsOverviewResponse(
            services = graph.services,
            versions = protocolsProvider.getAllProtocols(),
            warnings = graph.warningSummaries,
            testCoverage = serviceListingService.listServices(orgId, statsToTs, workspaceId)
        )
    }

    fun cacheOverview(
        orgId: String,
        response: ContractsOverviewResponse,
        statsFromTs: LocalDateTime,
        statsToTs: LocalDateTime
    ) {
        cache.save(orgId, response, statsFromTs, statsToTs)
    }

    private fun buildFromLatestStats(orgId: String): ContractsOverviewResponse? {
        // A missing stats row, or one without latestBuildTsConsidered, gives null, so getOrCompute
        // falls through to the empty response.
        val latestStats = findLatestStats(orgId) ?: return null
        val statsToTs = latestStats.latestBuildTsConsidered ?: return null
        val response = computeOverview(orgId, statsToTs, null)
        // The build timestamp is stored as statsFromTs and the current time as statsToTs, through
        // overwrite rather than save.
        cache.overwrite(orgId, response, statsToTs, LocalDateTime.now())
        // The re-read returns whatever the cache now holds, as a deserialized copy; the computed
        // response is used only when that read gives null.
        return cache.findCached(orgId) ?: response
    }

    private fun findLatestStats(orgId: String): OrgDailyStats? =
        dailyStatsRepository.findLatestByOrg(orgId)
}
