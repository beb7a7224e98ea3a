/*
 * A count for one year-week bucket, exposed as two read-only properties.
 */
package io.ralraro.insights.backend.internal.models.domain

interface WeeklyLicenseCountView {
    val yearWeek: Int
    val count: Long
}
