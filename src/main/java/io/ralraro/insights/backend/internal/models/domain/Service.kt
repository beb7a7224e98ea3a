/*
 * Models a persisted service build, its repository and project identity, and the specifications it
 * provides or consumes. Each specification holds operations, and the class groups those operations
 * by spec mode and coverage into a snapshot keyed by the service key.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.ServiceKeyBuilder
import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import jakarta.persistence.Transient
import java.time.LocalDateTime

/**
 * Stored in the "service" table. weekIndex is transient, so it is never saved and starts at -1.
 * Specifications load eagerly with the service, and every persistence operation cascades to them.
 */
@Entity
@Table(name = "service")
data class Service(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var id: Long = 0L,
    @Column(name = "service_build_id") var serviceBuildId: Long = 0L,
    @Transient var weekIndex: Int = -1,
    @Column(name = "org_id") var orgId: String = "",
    @Column(name = "repo_id") var repoId: String = "",
    @Column(name = "repo_name") var repoName: String = "",
    @Column(name = "repo_url") var repoUrl: String = "",
    @Column(name = "branch") var branch: String = "",
    @Column(name = "project_id", nullable = false, length = 1024) var projectId: String = "",
    @Column(name = "ralraro_config_path") var ralraroConfigPath: String = "",
    @Column(name = "build_ts") var buildTs: LocalDateTime = LocalDateTime.now(),
    @OneToMany(cascade = [CascadeType.ALL], fetch = FetchType.EAGER, mappedBy = "service")
    var specifications: MutableSet<ServiceSpecification> = linkedSetOf()
) {
    /**
     * Shows the project only when it differs from the repo ID. For example, repoName "shop",
     * repoId "r1" and projectId "api" give "shop/api", while projectId "r1" gives "shop".
     */
    fun displayName(): String = if (projectId != repoId) "$repoName/$projectId" else repoName
    /**
     * The key depends only on org, repo and project, so different branches or builds of one
     * project share a key.
     */
    fun serviceKey(): String = ServiceKeyBuilder.build(orgId, repoId, projectId)
    fun providedSpecs(): List<ServiceSpecification> = specifications.filter { it.mode == SpecMode.PROVIDE }

    // A provider repo has provided specs, all of them read from the filesystem.
    fun isProviderRepo() = providedSpecs().let { specs ->
        specs.isNotEmpty() && specs.all { it.specSourceType.equals("filesystem", ignoreCase = true) }
    }

    /**
     * Specs whose mode is neither PROVIDE nor CONSUME add no operations to the snapshot.
     */
    fun buildSnapshot(): ServiceSnapshot {
        val providedOperations = providedSpecs().flatMap { it.operations }
        val consumedOperations = specifications.filter { it.mode == SpecMode.CONSUME }.flatMap { it.operations }
        // Coverage is split only for consumed operations, and provided operations go in unsplit.
        val coveredOperations = consumedOperations.filter { it.isCovered() }
        val uncoveredOperations = consumedOperations.filter { it.isNotCovered() }
        return ServiceSnapshot(
            serviceKey(),
            providedOperations,
            coveredOperations,
            uncoveredOperations
        )
    }
}
