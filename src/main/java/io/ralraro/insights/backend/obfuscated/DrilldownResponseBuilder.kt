package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.SpecSummaryDrilldownResponse
import java.time.LocalDate

/** Builds one metric's drilldown from a day's spec summaries. */
interface DrilldownResponseBuilder {
    fun emptyResponse(): SpecSummaryDrilldownResponse

    fun buildResponse(date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>): SpecSummaryDrilldownResponse
}

/**
 * Groups spec summaries by spec repo, keeping per repo the specs whose metric count is above zero
 * with the repo's metric count and total operations.
 */
object SummaryAggregator {
    fun <S, R> aggregate(
        summaries: List<OrgDailyStatsSpecSummary>,
        countSelector: (OrgDailyStatsSpecSummary) -> Int,
        toSpecSummary: (OrgDailyStatsSpecSummary) -> S,
        toRepoSummary: (String, Int, Int, List<S>) -> R,
    ): List<R> = group(summaries, countSelector).map { (repo, specs) ->
        toRepoSummary(repo, specs.sumOf(countSelector), specs.sumOf { it.totalOps }, specs.filter { countSelector(it) > 0 }.map(toSpecSummary))
    }

    /** As aggregate, but the repo summary takes the total before the metric count. */
    fun <S, R> summarizeByRepo(
        summaries: List<OrgDailyStatsSpecSummary>,
        getRepoDailySummary: (OrgDailyStatsSpecSummary) -> Int,
        toSpecSummary: (OrgDailyStatsSpecSummary) -> S,
        toRepoSummary: (String, Int, Int, List<S>) -> R,
    ): List<R> = aggregate(summaries, getRepoDailySummary, toSpecSummary) { repo, count, total, specs -> toRepoSummary(repo, total, count, specs) }

    private fun group(summaries: List<OrgDailyStatsSpecSummary>, countSelector: (OrgDailyStatsSpecSummary) -> Int) =
        summaries.groupBy { it.specRepoUrl.trimEnd('/').removeSuffix(".git") }.toSortedMap().entries
            .map { it.key to it.value }.filter { (_, specs) -> specs.any { countSelector(it) > 0 } }
}
