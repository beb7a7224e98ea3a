/*
 * One bucket: its position and inclusive first and last dates.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDate

internal data class ImpactMetricWeek(
    val weekIndex: Int,
    val weekStartDate: LocalDate,
    val weekEndDate: LocalDate
)
