/*
 * Accepts a submitted BCC build report, stores it as a new BccBuild in CTRF format, and audits the
 * submission. submitBccBuildReport first records usage for the organization. It then builds the
 * entity, with the BCC report body, optional metadata and publisher serialized to JSON strings,
 * and saves it. The saved entity, not the unsaved one, is handed to the audit step so that the
 * audit target describes the persisted build. ctrfReportData holds the JSON that
 * BccBuildProcessor.processBuild parses.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BccBuild
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.BuildSubmittedAuditDetails
import io.ralraro.reporter.internal.dto.ctrf.CtrfBccBuildReport
import io.ralraro.reporter.utils.cleanUpGitRepoUrl
import jakarta.transaction.Transactional
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import java.util.UUID

@Service
@Qualifier("ralraro.BccBuildReportService")
class BccBuildReportService(
    private val bccBuildRepository: BccBuildRepository,
    private val orgUsageTracker: OrgUsageTracker,
    private val auditLogService: AuditService,
    private val organizationService: OrganizationService,
) {

    @Transactional
    fun submitBccBuildReport(report: CtrfBccBuildReport, reportVersion: String, licenseId: UUID): BccBuild {
        // Usage is counted once per submission, before the entity is built or saved.
        orgUsageTracker.recordOrgUsage(report.orgId)

        // The repo URL is normalized by cleanUpGitRepoUrl, and createdAt is converted to a
        // LocalDateTime for buildTs. Null metadata stays null instead of being serialized.
        val build = BccBuild(
            orgId = report.orgId,
            repoId = report.repoId,
            repoName = report.repo,
            repoUrl = cleanUpGitRepoUrl(report.repoUrl),
            branchName = report.branchName,
            licenseId = licenseId,
            ctrfReportData = JsonSerializer.serialize(report.ralraroBccReport),
            metadataJson = report.metadata?.let(JsonSerializer::serialize),
            publishedBy = JsonSerializer.serialize(report.publisher),
            reportFormat = ReportFormat.CTRF,
            buildTs = DateTimeConverter.toLocalDateTime(report.createdAt),
        )
        // The instance returned by save is the one used afterwards, since Spring Data may return a
        // different instance carrying generated values.
        val persisted = bccBuildRepository.save(build)
        recordSubmissionAudit(report, persisted, licenseId)
        return persisted
    }

    /**
     * Looks up the organization by the report's orgId. The actor is the submitting license rather
     * than a user, and the details record repo, branch and the build's type.
     */
    private fun recordSubmissionAudit(report: CtrfBccBuildReport, build: BccBuild, licenseId: UUID) {
        val organization = organizationService.getById(report.orgId)
        val details = BuildSubmittedAuditDetails(
            repoName = report.repo,
            repoId = report.repoId,
            branchName = report.branchName,
            buildType = build.buildType()
        )
        // The summary text is taken from details.buildType, so the audit event and its details
        // describe the same type.
        this.auditLogService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.BUILD_SUBMITTED_BACKWARD_COMPATIBILITY_CHECK,
                severity = AuditEventSeverity.from(AuditEventType.BUILD_SUBMITTED_BACKWARD_COMPATIBILITY_CHECK),
                summary = "Build with type ${details.buildType} was submitted",
                actor = AuditActor.license(licenseId),
                target = AuditTarget.build(build),
                details = details
            )
        )
    }
}
