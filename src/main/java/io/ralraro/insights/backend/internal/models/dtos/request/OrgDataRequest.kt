/*
 * Queries for an organization's data, either over a date range or up to an end date, each with a
 * nullable branch.
 */
package io.ralraro.insights.backend.internal.models.dtos.request

import java.time.ZonedDateTime

data class OrgDataRequest(
    val orgId: String,
    val startDate: ZonedDateTime,
    val endDate: ZonedDateTime,
    val branch: String?,
)

data class LatestOrgDataRequest(
    val orgId: String,
    val endDate: ZonedDateTime,
    val branch: String?,
)
