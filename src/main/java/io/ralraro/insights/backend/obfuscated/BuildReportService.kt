/*
 * Takes in CTRF build reports and stores them as up to two build records: a central repo build
 * when the report has a central repo section, and a service build when it has coverage or stub
 * usage. saveBuildReport validates, records organization usage and then runs both saves in one
 * transaction, handing back whichever builds were written. ingestBuildReport wraps that call and
 * reduces the result to a single Build. getDailyBuildCounts reads daily counts from the same two
 * repositories over a time window.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Build
import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCountResponse
import io.ralraro.insights.backend.internal.models.domain.ReportFormat
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import io.ralraro.reporter.utils.cleanUpGitRepoUrl
import jakarta.transaction.Transactional
import java.time.LocalDateTime
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.BuildReportService")
class BuildReportService(
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val organizationRepository: OrganizationRepository,
    private val orgUsageTracker: OrgUsageTracker,
) {
    /**
     * Holds the builds from one save; either side is null when the report had no matching section.
     */
    data class SavedCtrfBuilds(
        val centralRepoBuild: CentralRepoBuild? = null,
        val serviceBuild: ServiceBuild? = null,
    ) {
        /**
         * Prefers the central repo build, so a report with both a central repo section and
         * coverage returns the central repo build even though the service build was also saved.
         * When neither build was saved it throws, so a report with no central repo, coverage or
         * stub usage section makes ingestBuildReport fail.
         */
        fun getPersistedBuild(): Build {
            return centralRepoBuild
                ?: serviceBuild
                ?: throw IllegalStateException("Expected at least one persisted CTRF build")
        }
    }

    @Transactional
    fun ingestBuildReport(
        report: CtrfBuildReport,
        licenseId: UUID,
        sourceIp: String,
    ): Build = saveBuildReport(report, licenseId, sourceIp).getPersistedBuild()

    @Transactional
    fun saveBuildReport(
        report: CtrfBuildReport,
        licenseId: UUID,
        sourceIp: String,
    ): SavedCtrfBuilds {
        // Validation comes first, so a rejected report neither counts toward usage nor writes a
        // build.
        ReportValidator.validate(report)
        // Usage is recorded before either save and whatever sections the report carries, including
        // a report that ends up writing no build.
        orgUsageTracker.recordOrgUsage(report.orgId)
        // The non-null check here is what makes the !! in saveCentralRepoBuild hold.
        val centralRepoBuild = report.ralraroCentralRepoReport?.let { saveCentralRepoBuild(report) }
        val serviceBuild =
            if (report.ralraroCoverage != null || report.ralraroStubUsage != null) {
                saveServiceBuild(report, licenseId, sourceIp)
            } else {
                null
            }
        return SavedCtrfBuilds(
            centralRepoBuild = centralRepoBuild,
            serviceBuild = serviceBuild,
        )
    }

    fun getDailyBuildCounts(
        orgId: String,
        startTime: LocalDateTime,
        endTime: LocalDateTime,
    ): DailyBuildCountResponse {
        // The orgId string is resolved to the organization entity, and that entity's id keys both
        // count queries.
        val org = organizationRepository.findById(orgId).orElseThrow()
        val centralRepoCounts = centralRepoBuildRepository.findDailyCounts(org.id, startTime, endTime)
        val serviceBuildCounts = serviceBuildRepository.findDailyBuildCounts(org.id, startTime, endTime)
        // Central repo and service counts are returned as separate series, not summed.
        return DailyBuildCountResponse(centralRepoCounts, serviceBuildCounts)
    }

    private fun saveCentralRepoBuild(report: CtrfBuildReport): CentralRepoBuild {
        // Only reached when the central repo section is non-null, so the !! cannot fail on this
        // path.
        val ralraroCentralRepoReportJson = JsonSerializer.serialize(report.ralraroCentralRepoReport!!)
        val publisherJson = JsonSerializer.serialize(report.publisher)
        return centralRepoBuildRepository.save(
            CentralRepoBuild(
                orgId = report.orgId,
                repoId = report.repoId,
                repo = report.repo,
                repoUrl = cleanUpGitRepoUrl(report.repoUrl),
                branch = report.branchName,
                ralraroCentralRepoReportJson = ralraroCentralRepoReportJson,
                publisherJson = publisherJson,
                reportFormat = ReportFormat.CTRF,
                createdAt = DateTimeConverter.toLocalDateTime(report.createdAt),
            ),
        )
    }

    private fun saveServiceBuild(
        report: CtrfBuildReport,
        licenseId: UUID,
        sourceIp: String,
    ): ServiceBuild {
        // The optional sections go through serializeOrNull, while publisher below always goes
        // through serialize.
        val ralraroCoverageJson = JsonSerializer.serializeOrNull(report.ralraroCoverage)
        val ralraroStubUsageJson = JsonSerializer.serializeOrNull(report.ralraroStubUsage)
        val ralraroConfigJson = JsonSerializer.serializeOrNull(report.ralraroConfig)
        val metadataJson = JsonSerializer.serializeOrNull(report.metadata)
        val publisherJson = JsonSerializer.serialize(report.publisher)
        // projectDir falls back to repoId when the report has none, and the repo URL is normalized
        // by cleanUpGitRepoUrl before storing, as in the central repo save.
        return serviceBuildRepository.save(
            ServiceBuild(
                orgId = report.orgId,
                repoId = report.repoId,
                repoUrl = cleanUpGitRepoUrl(report.repoUrl),
                repoName = report.repo,
                branchName = report.branchName,
                projectId = report.projectDir ?: report.repoId,
                ralraroConfigPath = report.ralraroConfigPath,
                apiCoverageReportData = ralraroCoverageJson,
                stubUsageReportData = ralraroStubUsageJson,
                ralraroConfigJson = ralraroConfigJson,
                metadataJson = metadataJson,
                buildTs = DateTimeConverter.toLocalDateTime(report.createdAt),
                licenseId = licenseId,
                sourceIP = sourceIp,
                publishedBy = publisherJson,
                reportFormat = ReportFormat.CTRF,
            ),
        )
    }
}
