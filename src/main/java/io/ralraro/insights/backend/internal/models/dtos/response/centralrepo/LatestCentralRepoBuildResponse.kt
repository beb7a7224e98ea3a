/*
 * Carries the timestamp, repository URL, spec path and total operation count of a central-repo
 * build.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.centralrepo

import org.joda.time.DateTime

data class LatestCentralRepoBuildResponse(
    val timestamp: DateTime,
    val repoUrl: String,
    val specPath: String,
    val totalOperations: Int
)
