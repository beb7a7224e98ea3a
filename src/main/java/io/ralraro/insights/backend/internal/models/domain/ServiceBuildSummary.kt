/*
 * Holds one service build's repository, branch and config details, plus the summaries of the
 * specifications it covers.
 */
package io.ralraro.insights.backend.internal.models.domain

import java.time.LocalDateTime

/**
 * specifications is a Set, so equal ServiceSpecSummary values appear once; it is empty unless a
 * caller supplies it.
 */
data class ServiceBuildSummary(val id: Long, val serviceBuildId: Long, val orgId: String, val repoId: String,
                               val projectId: String, val repoName: String, val serviceDisplayName: String, val repoUrl: String,
                               val branch: String, val ralraroConfigPath: String, val buildTs: LocalDateTime,
                               val specifications: Set<ServiceSpecSummary> = emptySet())
