/*
 * Builds a drilldown response for one metric from the spec summaries saved on the org's latest
 * stats date. The metric name picks a builder, then the latest date and its summaries are loaded
 * as one snapshot and passed to that builder. If the org has no stats, the builder's empty
 * drilldown is returned.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.SpecSummaryDrilldownResponse
import io.ralraro.insights.backend.internal.models.enums.OrgDailyStatsDrilldownMetricName
import java.time.LocalDate
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.OrgDailyStatsSpecSummaryDrilldownService")
class SpecSummaryDrilldownService(
    private val statsRepository: OrgDailyStatsRepository,
    private val specSummaryRepository: OrgDailyStatsSpecSummaryRepository
) {
    /**
     * Holds the date together with its summaries so buildDrilldown can destructure both from one
     * nullable result.
     */
    private data class LatestSpecSummarySnapshot(
        val date: LocalDate,
        val summaries: List<OrgDailyStatsSpecSummary>
    )

    fun buildDrilldown(orgId: String, metricName: OrgDailyStatsDrilldownMetricName): SpecSummaryDrilldownResponse {
        /**
         * The builder is created before the snapshot loads, so even the no-stats case returns an
         * empty response of the type for the requested metric.
         */
        val drilldownBuilder = createDrilldownBuilder(metricName)
        val (date, summaries) = loadLatestSnapshot(orgId) ?: return drilldownBuilder.emptyResponse()
        return drilldownBuilder.buildResponse(date, summaries)
    }

    private fun createDrilldownBuilder(metricName: OrgDailyStatsDrilldownMetricName): DrilldownResponseBuilder {
        // This when is used as an expression over the enum, so it must cover every constant.
        // Adding a metric name will not compile until it is mapped here.
        return when (metricName) {
            OrgDailyStatsDrilldownMetricName.CONTRACT_TEST_COVERAGE -> ContractTestCoverageStatsMapper()
            OrgDailyStatsDrilldownMetricName.MOCK_USAGE -> MockUsageDrilldownBuilder()
            OrgDailyStatsDrilldownMetricName.PROVIDER_ONLY -> ProviderOnlySpecSummaryProvider()
            OrgDailyStatsDrilldownMetricName.CONSUMER_ONLY -> ConsumerOnlyStatsMapper()
            OrgDailyStatsDrilldownMetricName.PROVIDER_CONSUMER -> ProviderConsumerSpecSummaryProvider()
        }
    }

    /**
     * Returns null only when the org has no latest stats. An empty summaries list still gives a
     * snapshot, which then goes to drilldown rather than emptyDrilldown.
     */
    private fun loadLatestSnapshot(orgId: String): LatestSpecSummarySnapshot? {
        val latestStats = statsRepository.findLatestByOrg(orgId) ?: return null
        return LatestSpecSummarySnapshot(
            date = latestStats.date,
            summaries = specSummaryRepository.findSpecSummaries(orgId, latestStats.date)
        )
    }
}
