/*
 * Stores a submitted central-repo build report as raw JSON with a processing status that starts as
 * PENDING. Callers move it out of PENDING with markCompleted or markFailed, and both of them stamp
 * processedAtTs with the current time.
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
import java.time.LocalDateTime

/** A submitted central-repo report, kept as JSON until the build processor maps it. */
@Entity
@Table(name = "central_repo_build")
class CentralRepoBuild(
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    override var id: Long = 0,
    var orgId: String = "",
    var repoId: String = "",
    var repo: String = "",
    var repoUrl: String = "",
    var branch: String = "",
    @Column(columnDefinition = "LONGTEXT")
    var ralraroCentralRepoReportJson: String = "",
    var publisherJson: String? = null,
    @Enumerated(EnumType.STRING)
    var reportFormat: ReportFormat = ReportFormat.CTRF,
    @Enumerated(EnumType.STRING)
    var processingStatus: ProcessingStatus = ProcessingStatus.PENDING,
    var processedAtTs: LocalDateTime? = null,
    var processingError: String? = null,
    createdAt: LocalDateTime = LocalDateTime.now(),
) : Build {
    /**
     * buildTs takes the createdAt constructor argument, which defaults to the time of
     * construction.
     */
    var buildTs: LocalDateTime = createdAt

    fun markCompleted() {
        processingStatus = ProcessingStatus.COMPLETED
        processedAtTs = LocalDateTime.now()
        // Clears any error left by an earlier failed attempt, so a completed build never shows a
        // stale message.
        processingError = null
    }

    fun markFailed(error: String?) {
        processingStatus = ProcessingStatus.FAILED
        processedAtTs = LocalDateTime.now()
        // Keeps only the first 2000 characters, so a 5000-character message is stored as 2000; a
        // null error stays null.
        processingError = error?.take(2000)
    }

    /**
     * Identifies this Build as a central-repo build.
     */
    override fun buildType(): BuildType = BuildType.CENTRAL_REPO
}
