/*
 * Shapes one day's spec summaries into the provider-only drilldown response. buildResponse passes
 * SummaryAggregator.summarizeByRepo three references. These are providerOnlyOps as each spec's
 * counted figure, a mapper to ProviderOnlySpecSummary, and a builder that makes a
 * ProviderOnlyRepoSummary from a repo id, its totals and its specs. How rows are grouped into
 * repos is left to the aggregator.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderOnlyRepoSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderOnlySpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderOnlySpecSummary
import java.time.LocalDate

internal class ProviderOnlySpecSummaryProvider : DrilldownResponseBuilder {
    /**
     * An empty result is dated LocalDate.MIN and has no repos.
     */
    override fun emptyResponse(): ProviderOnlySpecSummariesResponse {
        return ProviderOnlySpecSummariesResponse(
            date = LocalDate.MIN,
            repos = emptyList()
        )
    }

    override fun buildResponse(date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>): ProviderOnlySpecSummariesResponse {
        return ProviderOnlySpecSummariesResponse(
            date = date, repos = SummaryAggregator.summarizeByRepo(
                summaries = summaries,
                getRepoDailySummary = ::getProviderOnlyOps,
                toSpecSummary = ::toProviderOnlySpecSummary,
                toRepoSummary = ::toProviderOnlyRepoSummary
            )
        )
    }

    private fun getProviderOnlyOps(summary: OrgDailyStatsSpecSummary): Int {
        return summary.providerOnlyOps
    }

    private fun toProviderOnlySpecSummary(summary: OrgDailyStatsSpecSummary): ProviderOnlySpecSummary {
        // Only providersOnly is copied, as providers, so this view has no consumer list. The
        // spec's specType is reported as protocol.
        return ProviderOnlySpecSummary(
            specId = summary.specId,
            specPath = summary.specPath,
            protocol = summary.specType,
            totalOps = summary.totalOps,
            providerOnlyOps = summary.providerOnlyOps,
            providers = summary.providersOnly
        )
    }

    private fun toProviderOnlyRepoSummary(
        repoId: String,
        totalOps: Int,
        providerOnlyOps: Int,
        specs: List<ProviderOnlySpecSummary>
    ): ProviderOnlyRepoSummary {
        return ProviderOnlyRepoSummary(
            repoId = repoId,
            totalOps = totalOps,
            providerOnlyOps = providerOnlyOps,
            specs = specs
        )
    }
}
