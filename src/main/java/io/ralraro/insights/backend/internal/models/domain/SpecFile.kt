/*
 * Describes one spec file by id, filename and type, with a backward-compatibility-reports flag
 * that defaults to false.
 */
package io.ralraro.insights.backend.internal.models.domain

data class SpecFile(
    val specId: String,
    val filename: String,
    val type: String,
    val hasBackwardCompatibilityReports: Boolean = false
)
