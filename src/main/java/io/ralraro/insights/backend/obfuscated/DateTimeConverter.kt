/*
 * Converts instants and Joda times to local date-times in UTC, and gives the current time in UTC.
 */
package io.ralraro.insights.backend.obfuscated

import org.joda.time.DateTime
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Time conversions in UTC, the zone the database columns hold.
 */
object DateTimeConverter {
    fun now(): ZonedDateTime = ZonedDateTime.now(ZoneOffset.UTC)

    fun toLocalDateTime(instant: Instant): LocalDateTime = LocalDateTime.ofInstant(instant, ZoneOffset.UTC)
}

/**
 * Goes through epoch milliseconds, so the Joda value's own zone is dropped and only its instant,
 * read in UTC, remains.
 */
fun DateTime.toJavaLocalDateTime(): LocalDateTime = DateTimeConverter.toLocalDateTime(Instant.ofEpochMilli(millis))
