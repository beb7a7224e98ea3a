/*
 * Saves a CTRF build report and writes one audit event for each build the save produced. The
 * organization is looked up first, then BuildReportService.saveBuildReport is called, so its
 * transaction runs through the Spring proxy and finishes before any audit event is recorded. A
 * report that yields both builds gets two events, one typed for the central repo and one for the
 * service build. The saved builds are returned unchanged.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Build
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.BuildSubmittedAuditDetails
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import java.util.UUID
import org.springframework.stereotype.Service

@Service
class BuildReportAuditService(
    private val buildReportService: BuildReportService,
    private val auditService: AuditService,
    private val organizationRepository: OrganizationRepository,
) {
    fun auditBuildSubmission(
        report: CtrfBuildReport,
        licenseId: UUID,
        sourceIp: String,
    ): BuildReportService.SavedCtrfBuilds {
        // Looked up before the save, so the same organization entity is attached to every event.
        val organization = organizationRepository.findById(report.orgId).orElseThrow()
        val saved = buildReportService.saveBuildReport(report, licenseId, sourceIp)
        // Each event's details carry the report's repo, repo id and branch plus the build's own
        // buildType().
        saved.centralRepoBuild?.let {
            writeAuditEvent(
                organization,
                AuditEventType.BUILD_SUBMITTED_CENTRAL_REPO,
                it,
                BuildSubmittedAuditDetails(report.repo, report.repoId, report.branchName, it.buildType()),
                licenseId,
            )
        }
        saved.serviceBuild?.let {
            writeAuditEvent(
                organization,
                AuditEventType.BUILD_SUBMITTED_SERVICE,
                it,
                BuildSubmittedAuditDetails(report.repo, report.repoId, report.branchName, it.buildType()),
                licenseId,
            )
        }
        return saved
    }

    /**
     * Severity is derived from the event type, and the summary text is built from the details'
     * reportType.
     */
    private fun writeAuditEvent(
        organization: Organization,
        type: AuditEventType,
        build: Build,
        details: BuildSubmittedAuditDetails,
        licenseId: UUID? = null,
    ) {
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = type,
                severity = AuditEventSeverity.from(type),
                summary = "Build with type ${details.buildType} was submitted",
                actor = licenseId?.let { AuditActor.license(it) } ?: AuditActor.legacyInsightsBuildReporter(),
                target = AuditTarget.build(build),
                details = details,
            ),
        )
    }
}
