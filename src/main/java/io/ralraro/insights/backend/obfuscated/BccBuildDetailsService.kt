/*
 * Reads stored BCC specification rows from BccBuildSpecificationRepository to serve three views.
 * The first is a report history for one specification, capped at 50 rows and optionally narrowed
 * to a branch. The second is the branch names seen within a configurable lookback window. The
 * third is the full report for a single build. The history and single-build lookups throw
 * ServiceBuildNotFoundException when nothing matches. The single-build view also resolves the
 * build's license to a licensee name and hands report assembly to CtrfBuildData.buildBccReport.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BccRecentBranches
import io.ralraro.insights.backend.internal.models.domain.BccReportHistory
import io.ralraro.insights.backend.internal.models.domain.BccReportHistoryEntry
import io.ralraro.insights.backend.internal.models.domain.SpecificationRow
import io.ralraro.insights.backend.internal.models.dtos.response.BccBuildReportResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.time.ZoneOffset

@Service
@Qualifier("ralraro.BccBuildDetailsService")
class BccBuildDetailsService(
    private val bccBuildSpecificationRepository: BccBuildSpecificationRepository,
    private val objectMapper: ObjectMapper,
    @param:Value("\${insights.bcc-reports.recent-branches-lookback-days:90}")
    private val recentBranchesLookbackDays: Long = 90,
    private val licenseService: LicenseKeyResolver,
) {

    fun getReportHistory(
        orgId: String,
        specName: String,
        branchName: String?,
    ): BccReportHistory {
        // Trims the branch and turns an empty result into null, e.g. " main " becomes "main" and "
        // " becomes null. This value is both passed to the query and echoed in the returned
        // history.
        val normalizedBranchName = branchName?.trim()?.takeIf { it.isNotEmpty() }
        // Only the first page of 50 is requested, so a history never holds more than 50 entries;
        // their order is whatever the repository query returns.
        val specifications = bccBuildSpecificationRepository.findByOrgAndSpec(
            orgId = orgId,
            specId = specName,
            branchName = normalizedBranchName,
            pageable = PageRequest.of(0, 50)
        )
        // The first returned row supplies repoUrl and specPath for the whole history, and an empty
        // result is the not-found case.
        val latestSpecification = specifications.firstOrNull()
            ?: throw ServiceBuildNotFoundException(
                buildString {
                    append("Specification ")
                    append(specName)
                    append(" not found")
                    if (normalizedBranchName != null) {
                        append(" for branch ")
                        append(normalizedBranchName)
                    }
                }
            )

        // Each entry carries the build id twice, once as a number and once as a string. buildTs is
        // a LocalDateTime read as UTC and converted to a Joda DateTime through epoch milliseconds.
        return BccReportHistory(
            specName = specName,
            repoUrl = latestSpecification.specRepoUrl,
            specPath = latestSpecification.specPath,
            branchName = normalizedBranchName,
            reports = specifications.map { specification ->
                BccReportHistoryEntry(
                    id = specification.bccBuild.id,
                    buildNumber = specification.bccBuild.id.toString(),
                    branchName = specification.branchName,
                    status = specification.reportStatus,
                    timestamp = DateTime(specification.buildTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
                    ctrfTestsRun = specification.ctrfTestsRun,
                    breakingChanges = specification.breakingChanges,
                )
            }
        )
    }

    fun getRecentBranches(orgId: String, specName: String): BccRecentBranches {
        // The cutoff uses LocalDateTime.now() in the JVM's default zone. With the default of 90, a
        // branch counts only if the repository finds rows created after now minus 90 days.
        val cutoffTs = LocalDateTime.now().minusDays(recentBranchesLookbackDays)
        return BccRecentBranches(
            branchNames = bccBuildSpecificationRepository.findBranchNames(
                orgId = orgId,
                specId = specName,
                cutoff = cutoffTs,
            )
        )
    }

    fun getBuildReportResponse(
        orgId: String,
        specName: String,
        buildId: Long
    ): BccBuildReportResponse {
        // The lookup is scoped by organization, specification and build id together, so a build id
        // from another org or spec is reported as not found.
        val specification = bccBuildSpecificationRepository.findByBuildId(orgId, specName, buildId)
            ?: throw ServiceBuildNotFoundException(
                "Backward-compatibility report build $buildId not found for specification $specName"
            )

        // The response id is the requested buildId. The licensee name comes from resolving the
        // build's licenseId, and selectedSpecification copies the stored row's identifying fields.
        return BccBuildReportResponse(
            id = buildId,
            orgId = orgId,
            data = CtrfBuildData.buildBccReport(
                build = specification.bccBuild,
                selectedSpecification = specification,
                objectMapper = objectMapper,
                licenseeName = licenseService.resolveLicense(specification.bccBuild.licenseId).licensee,
            ),
            selectedSpecification = SpecificationRow(
                id = specification.id,
                serviceKey = specification.specId,
                repoUrl = specification.specRepoUrl,
                specPath = specification.specPath,
                branchName = specification.branchName,
                specType = specification.specType,
            )
        )
    }
}
