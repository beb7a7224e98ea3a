/*
 * Carries one report history entry per build and branch: status, Joda timestamp, tests run and
 * breaking-change count.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import org.joda.time.DateTime

data class BccReportHistoryEntryResponse(
    val id: Long,
    val buildNumber: String,
    val branchName: String,
    val status: String,
    val timestamp: DateTime,
    val ctrfTestsRun: Int,
    val breakingChanges: Int
)
