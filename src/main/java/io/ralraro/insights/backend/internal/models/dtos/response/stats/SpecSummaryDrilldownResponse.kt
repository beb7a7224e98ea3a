/*
 * Drilldown responses for the daily stats metrics, each implementing the sealed interface so that
 * a when over them can be exhaustive. Coverage and consumer-only responses group spec summaries by
 * normalized title, with a count and a total per group. Provider-only and provider-consumer
 * responses group specs by repo id, with operation totals per repo. Each spec summary pairs a
 * spec's total operations with the matching subset and the service refs involved.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.stats

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummaryServiceRef
import java.time.LocalDate

/** A per-repo drilldown of one daily stats metric. */
sealed interface SpecSummaryDrilldownResponse {
    /**
     * The stats day the drilldown describes; every variant overrides it.
     */
    val date: LocalDate
}

/**
 * testedOps is reported beside totalOps for one spec, together with its provider refs.
 */
data class ContractTestCoverageSpecSummary(
    val specId: String,
    val specPath: String,
    val specType: String,
    val totalOps: Int,
    val testedOps: Int,
    val providers: List<OrgDailyStatsSpecSummaryServiceRef>,
)

data class ContractTestCoverageRepoSummary(
    val normalizedTitle: String,
    val count: Int,
    val total: Int,
    val specSummaries: List<ContractTestCoverageSpecSummary>,
)

data class ContractTestCoverageSpecSummariesResponse(
    override val date: LocalDate,
    val specSummaries: List<ContractTestCoverageRepoSummary>,
) : SpecSummaryDrilldownResponse

/**
 * Same shape as the coverage summary, with consumer refs in place of provider refs.
 */
data class ConsumerOnlySpecSummary(
    val specId: String,
    val specPath: String,
    val specType: String,
    val totalOps: Int,
    val consumerOnlyOps: Int,
    val consumers: List<OrgDailyStatsSpecSummaryServiceRef>,
)

data class ConsumerOnlyRepoSummary(
    val normalizedTitle: String,
    val count: Int,
    val total: Int,
    val specSummaries: List<ConsumerOnlySpecSummary>,
)

data class ConsumerOnlySpecSummariesResponse(
    override val date: LocalDate,
    val specSummaries: List<ConsumerOnlyRepoSummary>,
) : SpecSummaryDrilldownResponse

/**
 * Uses protocol where the title-grouped summaries use specType.
 */
data class ProviderOnlySpecSummary(
    val specId: String,
    val specPath: String,
    val protocol: String,
    val totalOps: Int,
    val providerOnlyOps: Int,
    val providers: List<OrgDailyStatsSpecSummaryServiceRef>,
)

/**
 * Carries repo-level operation totals in place of the count and total of the title-grouped
 * summaries.
 */
data class ProviderOnlyRepoSummary(
    val repoId: String,
    val totalOps: Int,
    val providerOnlyOps: Int,
    val specs: List<ProviderOnlySpecSummary>,
)

data class ProviderOnlySpecSummariesResponse(
    override val date: LocalDate,
    val repos: List<ProviderOnlyRepoSummary>,
) : SpecSummaryDrilldownResponse

/**
 * The only summary that lists both providers and consumers.
 */
data class ProviderConsumerSpecSummary(
    val specId: String,
    val specPath: String,
    val protocol: String,
    val totalOps: Int,
    val providerConsumerOps: Int,
    val providers: List<OrgDailyStatsSpecSummaryServiceRef>,
    val consumers: List<OrgDailyStatsSpecSummaryServiceRef>,
)

data class ProviderConsumerRepoSummary(
    val repoId: String,
    val totalOps: Int,
    val providerConsumerOps: Int,
    val specs: List<ProviderConsumerSpecSummary>,
)

data class ProviderConsumerSpecSummariesResponse(
    override val date: LocalDate,
    val repos: List<ProviderConsumerRepoSummary>,
) : SpecSummaryDrilldownResponse
