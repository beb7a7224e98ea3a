/*
 * Summarises one build of a service on a branch: status, Joda timestamp, operation count and
 * absolute coverage.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import org.joda.time.DateTime

data class BuildDetails(
    val id: Long,
    val buildNumber: String,
    val serviceName: String,
    val branchName: String,
    val status: String,
    val timestamp: DateTime,
    val totalOperations: Int,
    val absoluteCoverage: Int
)
