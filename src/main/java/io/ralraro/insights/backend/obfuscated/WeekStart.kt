/*
 * Extension giving the first day of a date's week, using the JVM default locale's week rules.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

fun LocalDate.startOfWeek(): LocalDate {
    return this.with(
        WeekFields.of(Locale.getDefault()).dayOfWeek(), 1
    )
}
