/*
 * Turns one day's per-spec stats into the consumer-only drilldown response. SummaryAggregator gets
 * the summaries with a selector for consumerOnlyOps, a per-spec mapper and a per-repo factory, and
 * the response pairs its result with the date; the mapper holds no state.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ConsumerOnlyRepoSummary
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ConsumerOnlySpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ConsumerOnlySpecSummary
import java.time.LocalDate

class ConsumerOnlyStatsMapper : DrilldownResponseBuilder {
    /**
     * LocalDate.MIN sorts before any real date, so this empty response never looks later than one
     * built by summarize.
     */
    override fun emptyResponse() = ConsumerOnlySpecSummariesResponse(date = LocalDate.MIN, specSummaries = emptyList())

    /**
     * countSelector is named in its own position, which Kotlin allows only if it is aggregate's
     * second parameter; the two mappers after it bind by position.
     */
    override fun buildResponse(date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>) =
        ConsumerOnlySpecSummariesResponse(
            date = date,
            specSummaries = SummaryAggregator.aggregate(summaries, countSelector = ::consumerOnlyOps, ::toConsumerOnlySummary, ::toRepoSummary)
        )

    private fun consumerOnlyOps(summary: OrgDailyStatsSpecSummary): Int = summary.consumerOnlyOps

    private fun toConsumerOnlySummary(summary: OrgDailyStatsSpecSummary) = ConsumerOnlySpecSummary(
        summary.specId,
        summary.specPath,
        summary.specType,
        summary.totalOps,
        summary.consumerOnlyOps,
        summary.consumersOnly
    )

    private fun toRepoSummary(normalizedTitle: String, count: Int, total: Int, specSummaries: List<ConsumerOnlySpecSummary>) =
        ConsumerOnlyRepoSummary(normalizedTitle, count, total, specSummaries)
}
