/*
 * Builds the contract-test coverage drilldown for one date. SummaryAggregator receives the org's
 * per-spec summaries along with a selector reading testedOps, a mapper to the coverage spec DTO
 * and a factory for the repo-level DTO, and the response pairs its result with the date.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageRepoSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageSpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageSpecSummary
import java.time.LocalDate

class ContractTestCoverageStatsMapper : DrilldownResponseBuilder {
    /**
     * The date is LocalDate.MIN rather than a real day, and the summary list is empty.
     */
    override fun emptyResponse(): ContractTestCoverageSpecSummariesResponse = ContractTestCoverageSpecSummariesResponse(date = LocalDate.MIN, specSummaries = emptyList())

    override fun buildResponse(date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>) =
        ContractTestCoverageSpecSummariesResponse(
            date = date,
            specSummaries = SummaryAggregator.aggregate(summaries, countSelector = ::testedOps, ::toCoverageSummary, ::toRepoSummary)
        )

    private fun testedOps(summary: OrgDailyStatsSpecSummary): Int = summary.testedOps

    /**
     * Passes testedOps and totalOps through as separate counts plus the providers list; no
     * coverage percentage is worked out here.
     */
    private fun toCoverageSummary(summary: OrgDailyStatsSpecSummary) = ContractTestCoverageSpecSummary(
        summary.specId,
        summary.specPath,
        summary.specType,
        summary.totalOps,
        summary.testedOps,
        summary.providers
    )

    private fun toRepoSummary(normalizedTitle: String, count: Int, total: Int, specSummaries: List<ContractTestCoverageSpecSummary>) =
        ContractTestCoverageRepoSummary(normalizedTitle, count, total, specSummaries)
}
