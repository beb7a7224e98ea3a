/*
 * Shapes one day's spec summaries into the provider-and-consumer drilldown response. buildResponse
 * gives SummaryAggregator.summarizeByRepo three function references. The first picks each spec's
 * providerConsumerOps as the figure to count. The second turns a spec row into a
 * ProviderConsumerSpecSummary. The third wraps a repo id, its totals and its spec list into a
 * ProviderConsumerRepoSummary. How rows are grouped into repos is left to the aggregator; this
 * class decides only which field counts and how each row is shaped.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderConsumerRepoSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderConsumerSpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderConsumerSpecSummary
import java.time.LocalDate

internal class ProviderConsumerSpecSummaryProvider : DrilldownResponseBuilder {
    /**
     * With no data, the response is dated LocalDate.MIN and carries an empty repo list.
     */
    override fun emptyResponse(): ProviderConsumerSpecSummariesResponse {
        return ProviderConsumerSpecSummariesResponse(
            date = LocalDate.MIN,
            repos = emptyList()
        )
    }

    override fun buildResponse(date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>): ProviderConsumerSpecSummariesResponse {
        return ProviderConsumerSpecSummariesResponse(
            date = date, repos = SummaryAggregator.summarizeByRepo(
                summaries = summaries,
                getRepoDailySummary = ::getProviderConsumerOps,
                toSpecSummary = ::toProviderConsumerSpecSummary,
                toRepoSummary = ::toProviderConsumerRepoSummary
            )
        )
    }

    private fun getProviderConsumerOps(summary: OrgDailyStatsSpecSummary): Int {
        return summary.providerConsumerOps
    }

    private fun toProviderConsumerSpecSummary(summary: OrgDailyStatsSpecSummary): ProviderConsumerSpecSummary {
        // Providers and consumers both come from bothProvidersAndConsumers, and the spec's
        // specType is reported as protocol.
        return ProviderConsumerSpecSummary(
            specId = summary.specId,
            specPath = summary.specPath,
            protocol = summary.specType,
            totalOps = summary.totalOps,
            providerConsumerOps = summary.providerConsumerOps,
            providers = summary.bothProvidersAndConsumers.providers,
            consumers = summary.bothProvidersAndConsumers.consumers
        )
    }

    private fun toProviderConsumerRepoSummary(
        repoId: String,
        totalOps: Int,
        providerConsumerOps: Int,
        specs: List<ProviderConsumerSpecSummary>
    ): ProviderConsumerRepoSummary {
        return ProviderConsumerRepoSummary(
            repoId = repoId,
            totalOps = totalOps,
            providerConsumerOps = providerConsumerOps,
            specs = specs
        )
    }
}
