/*
 * Describes one flat row returned by a native SQL query about a service build, mapped column by
 * column into this class. Unlike ServiceBuildSummary, it has no display name and no specification
 * set.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.ColumnResult
import jakarta.persistence.ConstructorResult
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.SqlResultSetMapping
import java.time.LocalDateTime

/**
 * ConstructorResult passes the ten named columns to the constructor by position, so their order
 * and types must match the parameter list, and each query alias must match these snake_case names.
 */
@Entity
@SqlResultSetMapping(
    name = "ServiceBuildSummaryRowMapping",
    classes = [
        ConstructorResult(
            targetClass = ServiceBuildSummaryRow::class,
            columns = [
                ColumnResult(name = "id", type = Long::class),
                ColumnResult(name = "service_build_id", type = Long::class),
                ColumnResult(name = "org_id", type = String::class),
                ColumnResult(name = "repo_id", type = String::class),
                ColumnResult(name = "project_id", type = String::class),
                ColumnResult(name = "repo_name", type = String::class),
                ColumnResult(name = "repo_url", type = String::class),
                ColumnResult(name = "branch", type = String::class),
                ColumnResult(name = "ralraro_config_path", type = String::class),
                ColumnResult(name = "build_ts", type = LocalDateTime::class),
            ]
        )
    ]
)
data class ServiceBuildSummaryRow(@Id val id: Long = 0, val serviceBuildId: Long = 0, val orgId: String = "",
                                  val repoId: String = "", val projectId: String = "", val repoName: String = "", val repoUrl: String = "",
                                  val branch: String = "", val ralraroConfigPath: String = "", val buildTs: LocalDateTime = LocalDateTime.MIN)
