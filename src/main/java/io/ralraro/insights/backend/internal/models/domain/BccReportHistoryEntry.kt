/*
 * Read-only history row. Its timestamp is a Joda DateTime, unlike the java.time values in the
 * entities.
 */
package io.ralraro.insights.backend.internal.models.domain

import org.joda.time.DateTime

data class BccReportHistoryEntry(
    val id: Long,
    val buildNumber: String,
    val branchName: String,
    val status: String,
    val timestamp: DateTime,
    val ctrfTestsRun: Int,
    val breakingChanges: Int
)
