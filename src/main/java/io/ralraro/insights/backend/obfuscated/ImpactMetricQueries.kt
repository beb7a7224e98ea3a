package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.dtos.response.stats.WeeklyCount
import java.time.ZoneOffset

/** Members of the org whose membership overlapped each week. */
internal class ActiveUserQuery(private val historyRepository: OrgMembershipHistoryRepository) {
    fun fetch(context: ImpactMetricContext): List<WeeklyCount> {
        val history = historyRepository.findHistoryByOrgId(context.orgId)
        return context.weeks.map { week ->
            val start = week.weekStartDate.atStartOfDay().toInstant(ZoneOffset.UTC)
            val end = week.weekEndDate.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC)
            WeeklyCount(week.weekStartDate, history.filter { it.startedTs < end && (it.endedTs == null || it.endedTs!! >= start) }.map { it.user.id }.distinct().size)
        }
    }
}

/** Services the org built in each week. */
internal class ImportedServiceQuery(private val serviceRepository: ServiceRepository) {
    fun fetch(context: ImpactMetricContext): List<WeeklyCount> = context.weeks.map { week ->
        WeeklyCount(
            week.weekStartDate,
            serviceRepository.countServicesBuiltBetween(context.orgId, week.weekStartDate.atStartOfDay(), week.weekEndDate.plusDays(1).atStartOfDay()).toInt(),
        )
    }
}

/** The running total of an event up to the end of a week. */
internal data class WeekEventCount(val week: ImpactMetricWeek, val count: Long)

internal data class WeeklyTrendSeries(val weeklyCounts: List<WeeklyCount>, val weeklyTotals: List<WeeklyCount>)

/** Per week, the running total and what it grew by since the week before. */
internal class SpecificationTrendBuilder {
    fun build(counts: List<WeekEventCount>): WeeklyTrendSeries = WeeklyTrendSeries(
        weeklyCounts = counts.mapIndexed { index, it -> WeeklyCount(it.week.weekStartDate, (it.count - (counts.getOrNull(index - 1)?.count ?: 0)).toInt()) },
        weeklyTotals = counts.map { WeeklyCount(it.week.weekStartDate, it.count.toInt()) },
    )
}

/** Service trends follow the same running totals as specifications. */
internal class ServiceTrendBuilder {
    fun build(counts: List<WeekEventCount>): WeeklyTrendSeries = SpecificationTrendBuilder().build(counts)
}
