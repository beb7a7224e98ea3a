/*
 * Holds the stored test data of service builds together with plain data classes that carry daily
 * build counts, specification rows and report history to callers.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.LocalDateTime
import java.util.UUID

/** Test data and config a service build reported, stored against the derived service. */
@Entity
@Table(name = "build_test_data")
class BuildTestData(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0,
    var serviceId: Long = 0,
    var artifactId: String? = null,
    var appImpactedSpecs: String? = null,
    var testDataJson: String? = null,
    var ralraroConfigJson: String? = null,
    var buildNumber: String? = null,
    var buildId: UUID? = null,
    var jobResultTraceId: String? = null,
    var metadataJson: String? = null,
    var licenseId: UUID? = null,
    var sourceIP: String? = null,
    var createdTs: LocalDateTime = LocalDateTime.now(),
    var updatedTs: LocalDateTime = LocalDateTime.now(),
)

/** A legacy build report's test data sections. */
data class BuildReport(
    val ralraroTestData: Any? = null,
    val ralraroConfig: Any? = null,
    val metadata: Any? = null,
)

/**
 * One day's build count, exposed only through read-only properties.
 */
interface DailyBuildCount {
    val date: java.time.LocalDate
    val count: Long
}

/**
 * Keeps the per-day counts of central-repo builds and of service builds as two separate lists.
 */
data class DailyBuildCountResponse(
    val centralRepoBuildCounts: List<DailyBuildCount>,
    val serviceBuildCounts: List<DailyBuildCount>,
)

/**
 * One flattened specification row: a service key with the repo URL, path, branch and type of a
 * spec.
 */
data class SpecificationRow(
    val id: Long,
    val serviceKey: String,
    val repoUrl: String,
    val specPath: String,
    val branchName: String,
    val specType: String,
)

/**
 * The reports of one spec, identified by its name, repo URL, path and branch; branchName may be
 * null.
 */
data class BccReportHistory(
    val specName: String,
    val repoUrl: String,
    val specPath: String,
    val branchName: String?,
    val reports: List<BccReportHistoryEntry>,
)

/**
 * Wraps a list of branch names in a single object.
 */
data class BccRecentBranches(val branchNames: List<String>)
