/*
 * Weekly series for the stats screens. Coverage, stub usage and provider/consumer counts are keyed
 * by week of year, while impact metrics are keyed by week start date, with this week's values
 * alongside.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.stats

import java.time.LocalDate

data class WeeklyTestCoverageStat(val weekOfYear: Int, val testedOperationsCount: Int)

/**
 * Splits stubbed operations into those with a zero count and those that were used.
 */
data class WeeklyStubUsageStat(val weekOfYear: Int, val zeroCountStubbedOperationsCount: Int, val usedStubbedOperationsCount: Int)

/**
 * Three split counts are reported beside a separate total.
 */
data class WeeklyConsumerAndProviderStat(
    val weekOfYear: Int,
    val providerAndConsumerCount: Int,
    val consumerOnlyCount: Int,
    val providerOnlyCount: Int,
    val totalCount: Int,
)

data class WeeklyTrend(
    val testCoverage: List<WeeklyTestCoverageStat>,
    val stubUsage: List<WeeklyStubUsageStat>,
    val consumerAndProvider: List<WeeklyConsumerAndProviderStat>,
)

/** One week's value of an impact metric. */
data class WeeklyCount(val weekStartDate: LocalDate, val count: Int)

/**
 * Each weekly list has a matching this-week figure. Specifications and services also get a Total
 * series beside their per-week one.
 */
data class ImpactMetricsWeeklyResponse(
    val orgId: String,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val weeklyActiveDevelopers: List<WeeklyCount>,
    val weeklyDockerImportedServices: List<WeeklyCount>,
    val weeklySpecifications: List<WeeklyCount>,
    val weeklySpecificationsTotal: List<WeeklyCount>,
    val weeklyServices: List<WeeklyCount>,
    val weeklyServicesTotal: List<WeeklyCount>,
    val activeDevelopersThisWeek: Int,
    val dockerImportedServicesThisWeek: Int,
    val specificationsThisWeek: Int,
    val servicesThisWeek: Int,
)
