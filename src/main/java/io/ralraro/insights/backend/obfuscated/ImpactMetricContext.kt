/*
 * Bundles an org id and a date range with the consecutive week buckets that cover it, so callers
 * can compute one value per week; create derives the buckets while the stored start and end stay
 * exactly as given.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDate

internal data class ImpactMetricContext(
    val orgId: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val weeks: List<ImpactMetricWeek>
) {
    companion object {
        /**
         * The first bucket may begin before start. If start.startOfWeek() is Monday 1st, start Wed
         * 3rd and end Tue 16th give buckets 1st–7th, 8th–14th and 15th–16th with indexes 0, 1, 2;
         * if end precedes the first week start, weeks is empty.
         */
        fun create(
            orgId: String,
            start: LocalDate,
            end: LocalDate
        ): ImpactMetricContext {
            // Weekly buckets from the week containing start; the last week is cut off at end
            val weeks = generateSequence(start.startOfWeek()) { it.plusWeeks(1) }
                .takeWhile { !it.isAfter(end) }
                .toList()
                .mapIndexed { index, weekStart ->
                    ImpactMetricWeek(
                        weekIndex = index,
                        weekStartDate = weekStart,
                        weekEndDate = minOf(weekStart.plusDays(6), end)
                    )
                }

            return ImpactMetricContext(
                orgId = orgId,
                startDate = start,
                endDate = end,
                weeks = weeks
            )
        }
    }
}
