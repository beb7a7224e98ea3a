/*
 * Plugs mockedOps into SummaryAggregator as the metric and maps summaries onto the contract-test
 * coverage response types.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageRepoSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageSpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageSpecSummary
import java.time.LocalDate

/** The mock-usage drilldown: per repo, the operations that consumers stub and who stubs them. */
class MockUsageDrilldownBuilder : DrilldownResponseBuilder {
    /**
     * LocalDate.MIN marks a response that holds no data.
     */
    override fun emptyResponse() = ContractTestCoverageSpecSummariesResponse(date = LocalDate.MIN, specSummaries = emptyList())

    /**
     * Repos where no spec has any mocked operation are left out. Take specs with mockedOps 2 and 0
     * and totalOps 5 and 3: the repo gets count 2 and total 8, and only the first spec is listed.
     */
    override fun buildResponse(date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>) =
        ContractTestCoverageSpecSummariesResponse(
            date = date,
            specSummaries = SummaryAggregator.aggregate(
                summaries, { it.mockedOps },
                { ContractTestCoverageSpecSummary(it.specId, it.specPath, it.specType, it.totalOps, it.mockedOps, it.consumers) },
                ::ContractTestCoverageRepoSummary,
            ),
        )
}
