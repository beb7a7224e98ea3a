/*
 * Carries one service's org, repo and project identifiers with a build timestamp.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime

data class LatestServiceSnapshot(
    val orgId: String,
    val repoId: String,
    val projectId: String,
    val serviceId: Long,
    val buildTs: LocalDateTime,
)
