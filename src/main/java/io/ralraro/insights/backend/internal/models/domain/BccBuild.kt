/*
 * Maps one stored backward compatibility check build, with its report payload, source details and
 * processing state. A new record starts as PENDING and CTRF. markCompleted or markFailed moves it
 * to a final status, stamps the processing time, and clears or sets the error text. Its
 * specification rows load lazily and are deleted along with it.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Column
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.FetchType
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import java.time.LocalDateTime
import java.util.UUID

/**
 * The id stays 0 until the database assigns an identity on insert. createdTs and updatedTs are
 * left out of inserts and updates, so their now() defaults exist only in memory and stored values
 * come from the database. licenseId gets a random UUID unless the caller sets one.
 */
@Entity
@Table(name = "bcc_build")
open class BccBuild(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    override var id: Long = 0,

    @Column(name = "org_id")
    open var orgId: String = "",

    @Column(name = "repo_id")
    open var repoId: String = "",

    @Column(name = "repo_name")
    open var repoName: String = "",

    @Column(name = "repo_url")
    open var repoUrl: String = "",

    @Column(name = "branch_name")
    open var branchName: String = "",

    @Column(name = "license_id")
    open var licenseId: UUID = UUID.randomUUID(),

    @Column(name = "ctrf_report_data")
    open var ctrfReportData: String = "",

    @Column(name = "metadata_json")
    open var metadataJson: String? = null,

    @Column(name = "published_by")
    open var publishedBy: String = "",

    @Enumerated(EnumType.STRING)
    @Column(name = "report_format")
    open var reportFormat: ReportFormat = ReportFormat.CTRF,

    @Enumerated(EnumType.STRING)
    @Column(name = "processing_status")
    open var processingStatus: ProcessingStatus = ProcessingStatus.PENDING,

    @Column(name = "processed_at_ts")
    open var processedAtTs: LocalDateTime? = null,

    @Column(name = "processing_error", columnDefinition = "TEXT")
    open var processingError: String? = null,

    @Column(name = "source_ip")
    open var sourceIP: String = "",

    @Column(name = "build_ts")
    open var buildTs: LocalDateTime = LocalDateTime.now(),

    @Column(name = "created_ts", insertable = false, updatable = false)
    open var createdTs: LocalDateTime = LocalDateTime.now(),

    @Column(name = "updated_ts", insertable = false, updatable = false)
    open var updatedTs: LocalDateTime = LocalDateTime.now(),

    @OneToMany(mappedBy = "bccBuild", cascade = [CascadeType.REMOVE], fetch = FetchType.LAZY)
    open var specifications: Set<BccBuildSpecification> = mutableSetOf()
) : Build {

    // This clears any error left by an earlier markFailed, so a completed build does not keep
    // stale error text.
    open fun markCompleted() {
        this.processingStatus = ProcessingStatus.COMPLETED
        this.processedAtTs = LocalDateTime.now()
        this.processingError = null
    }

    // Error text is cut to 2000 characters before it is stored
    open fun markFailed(error: String?) {
        this.processingStatus = ProcessingStatus.FAILED
        this.processedAtTs = LocalDateTime.now()
        // A null error stays null, and a 5000-character message is stored as its first 2000
        // characters.
        this.processingError = error?.take(2000)
    }

    // This returns the same type for every BccBuild, whatever its field values.
    override fun buildType(): BuildType {
        return BuildType.BACKWARD_COMPATIBILITY_CHECK
    }
}
