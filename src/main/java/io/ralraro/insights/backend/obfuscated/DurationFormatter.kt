package io.ralraro.insights.backend.obfuscated

import org.joda.time.Duration

/**
 * Writes a duration in words for e-mails, largest unit first: "1 day 2 hours", "10 minutes".
 */
object DurationFormatter {
    fun format(duration: Duration): String {
        val period = duration.toPeriod().normalizedStandard()
        val parts = listOf(
            period.weeks * 7 + period.days to "day",
            period.hours to "hour",
            period.minutes to "minute",
            period.seconds to "second",
        ).filter { it.first > 0 }.map { (count, unit) -> "$count $unit" + if (count == 1) "" else "s" }
        return parts.joinToString(" ").ifEmpty { "0 seconds" }
    }
}
