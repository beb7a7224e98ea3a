package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime

/** The latest central-repo build of one repo as of a date. */
data class CentralRepoSnapshot(
    val orgId: String,
    val repoId: String,
    val id: Long,
    val buildTs: LocalDateTime,
)
