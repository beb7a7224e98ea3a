/*
 * Maps one row of the service_build table: a build's repository identity, its raw report and
 * config payloads, and the state of its processing. The status starts as PENDING, and
 * markCompleted or markFailed moves it to a final state and stamps processedAtTs with the current
 * local time. The format checks and the test-data flag are computed from stored fields and are not
 * persisted.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.Table
import jakarta.persistence.Transient

import java.time.LocalDateTime
import java.util.UUID

/**
 * The id defaults to 0 and, with IDENTITY generation, the database assigns the real key on insert,
 * so the default is only a placeholder until the entity is saved.
 */
@Entity
@Table(name = "service_build")
class ServiceBuild(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    override var id: Long = 0,

    @Column(name = "org_id")
    var orgId: String = "",

    @Column(name = "repo_id")
    var repoId: String = "",

    @Column(name = "repo_url")
    var repoUrl: String = "",

    @Column(name = "repo_name")
    var repoName: String = "",

    @Column(name = "branch_name")
    var branchName: String = "",

    @Column(name = "project_id", nullable = false, length = 1024)
    var projectId: String = "",

    @Column(name = "ralraro_config_path", nullable = true)
    var ralraroConfigPath: String? = null,

    @Column(name = "api_coverage_report_data")
    var apiCoverageReportData: String? = null,

    @Column(name = "stub_usage_report_data")
    var stubUsageReportData: String? = null,

    @Column(name = "test_data_json", columnDefinition = "TEXT")
    var testDataJson: String? = null,

    @Column(name = "ralraro_config_json", columnDefinition = "TEXT")
    var ralraroConfigJson: String? = null,

    @Column(name = "metadata_json", columnDefinition = "TEXT")
    var metadataJson: String? = null,

    @Column(name = "license_id", nullable = true)
    var licenseId: UUID? = null,

    @Column(name = "source_ip", nullable = true)
    var sourceIP: String? = null,

    @Column(name = "published_by", nullable = true)
    var publishedBy: String? = null,

    @Enumerated(EnumType.STRING)
    @Column(name = "report_format")
    var reportFormat: ReportFormat? = null,

    @Enumerated(EnumType.STRING)
    @Column(name = "processing_status")
    var processingStatus: ProcessingStatus = ProcessingStatus.PENDING,

    @Column(name = "processed_at_ts")
    var processedAtTs: LocalDateTime? = null,

    // Set when processing fails; truncated to 2000 characters
    @Column(name = "processing_error", columnDefinition = "TEXT")
    var processingError: String? = null,

    @Column(name = "build_ts")
    var buildTs: LocalDateTime = LocalDateTime.now(),

    // Managed by the database; never written by the application
    @Column(name = "created_ts", insertable = false, updatable = false)
    var createdTs: LocalDateTime = LocalDateTime.now(),
    @Column(name = "updated_ts", insertable = false, updatable = false)
    var updatedTs: LocalDateTime = LocalDateTime.now(),
) : Build {
    // The format checks compare against a single enum value, so a null reportFormat makes both
    // isLegacy and isCtrf return false.
    @Transient
    fun isLegacy(): Boolean = reportFormat == ReportFormat.LEGACY

    @Transient
    fun isCtrf(): Boolean = reportFormat == ReportFormat.CTRF

    // This is true when either JSON payload is present, even if the other is null.
    @get:Transient
    val hasBuildTestData: Boolean
        get() = testDataJson != null || ralraroConfigJson != null

    // This does not clear processingError, so an error recorded by an earlier markFailed stays on
    // the row.
    fun markCompleted() {
        processingStatus = ProcessingStatus.COMPLETED
        processedAtTs = LocalDateTime.now()
    }

    // A null error stores null and wipes any earlier message, while a 2500-character message is
    // cut to its first 2000 characters.
    fun markFailed(error: String?) {
        processingStatus = ProcessingStatus.FAILED
        processedAtTs = LocalDateTime.now()
        processingError = error?.take(2000)
    }

    // The Build interface gets a fixed SERVICE type from this entity.
    override fun buildType(): BuildType = BuildType.SERVICE
}
