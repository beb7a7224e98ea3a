/*
 * Serves build insight queries for services and deletes service builds. Listing loads build
 * summaries and turns each into BuildDetails, whose status comes from the coverage of one spec in
 * one mode checked against a threshold chosen by mode. Deletion removes every row tied to a build
 * id in a fixed sequence inside one transaction, then writes an audit record from a summary read
 * beforehand. Mock usage comes either from the CTRF data stored on the build or from legacy
 * operation rows, and build timestamps are read as UTC before becoming Joda DateTime values.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.ServiceBuildSummary
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.BuildDeletedAuditDetails
import io.ralraro.insights.backend.internal.models.domain.extensions.isCtrfBuild
import io.ralraro.insights.backend.internal.models.dtos.response.BuildDetails
import io.ralraro.insights.backend.internal.models.dtos.response.BuildListResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import io.ralraro.insights.backend.internal.models.dtos.response.centralrepo.LatestCentralRepoBuildResponse
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.dtos.response.operations.MockUsageResponse
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.transaction.Transactional
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Spring service whose recentBranchesLookbackDays comes from configuration and falls back to 90
 * when the property is absent.
 */
@Service
class ServiceBuildInsightsService(
    private val serviceRepository: ServiceRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val testDataRepository: BuildTestDataRepository,
    private val centralRepoStore: CentralRepoStore,
    private val organizationService: OrganizationService,
    private val licenseService: LicenseKeyResolver,
    private val auditService: AuditService,
    private val objectMapper: ObjectMapper,
    @Value("\${insights.builds.recent-branches-lookback-days:90}")
    private val recentBranchesLookbackDays: Long = 90,
) {

    private val logger = LoggerFactory.getLogger(ServiceBuildInsightsService::class.java)

    /**
     * The organization's minCoverageThreshold is fetched once and passed to every summary, but
     * only PROVIDE mode uses it. The reported count is the size of the mapped list, so it equals
     * the number of summaries returned.
     */
    fun listBuilds(repo: String, orgId: String, limit: Int = 50, mode: String, specId: String, branch: String): BuildListResponse {
        val summaries = serviceRepository.findBuildSummaries(repo, orgId, limit, branch)
        val threshold = organizationService.getById(orgId).minCoverageThreshold
        val builds = summaries.map { it.toBuildDetails(mode, specId, threshold) }
        return BuildListResponse(builds, builds.size)
    }

    fun findSpecIdsForMode(
        serviceUrl: String,
        serviceBranch: String,
        specType: String,
        orgId: String,
        mode: String,
    ): List<String> {
        // The mode text must equal a SpecMode value exactly, case included; any other text raises
        // InvalidRequestException before the repository is queried.
        val specMode = SpecMode.entries.firstOrNull { it.value == mode }
            ?: throw InvalidRequestException("Invalid spec mode: $mode")
        // Cutoff for recent branches: with the default of 90, a call made now looks back 90 days
        // from the current local time.
        val threshold = LocalDateTime.now().minusDays(recentBranchesLookbackDays)
        return serviceRepository.findRecentBranches(serviceUrl, serviceBranch, specType, orgId, specMode, threshold)
    }

    @Transactional
    fun deleteServiceBuild(serviceBuildId: Long, orgId: String, reason: String, userDetails: InsightsUserDetails) {
        // The summary is read before anything is deleted so the audit details can still carry repo
        // and branch afterwards; a build missing from this org fails here with nothing removed.
        val build = serviceBuildRepository.findSummaryById(serviceBuildId, orgId)
            ?: throw serviceBuildNotFound(serviceBuildId)

        // Each delete is timed and logged with its row count. The sequence runs test data,
        // operations, specifications, service, and the build row last.
        val testDataStart = System.currentTimeMillis()
        val testDataDeleted = testDataRepository.deleteByBuildId(serviceBuildId)
        logger.info("[deleteServiceBuildByBuildId] delete build_test_data - buildId: {}, deletedRows: {}, durationMs: {}", serviceBuildId, testDataDeleted, System.currentTimeMillis() - testDataStart)

        val operationsStart = System.currentTimeMillis()
        val operationsDeleted = serviceRepository.deleteOperationsByBuildId(serviceBuildId)
        logger.info("[deleteServiceBuildByBuildId] delete service_specification_operation - buildId: {}, deletedRows: {}, durationMs: {}", serviceBuildId, operationsDeleted, System.currentTimeMillis() - operationsStart)

        val specsStart = System.currentTimeMillis()
        val specificationsDeleted = serviceRepository.deleteSpecificationsByBuildId(serviceBuildId)
        logger.info("[deleteServiceBuildByBuildId] delete service_specification - buildId: {}, deletedRows: {}, durationMs: {}", serviceBuildId, specificationsDeleted, System.currentTimeMillis() - specsStart)

        val serviceStart = System.currentTimeMillis()
        val serviceDeleted = serviceRepository.deleteServiceByBuildId(serviceBuildId, orgId)
        logger.info("[deleteServiceBuildByBuildId] delete service - buildId: {}, deletedRows: {}, durationMs: {}", serviceBuildId, serviceDeleted, System.currentTimeMillis() - serviceStart)
        // A missing service row only logs a warning, so deletion still proceeds to the build row.
        if (serviceDeleted == 0) {
            logger.warn("Derived service row missing while deleting service build {}", serviceBuildId)
        }

        val buildStart = System.currentTimeMillis()
        val buildDeleted = serviceBuildRepository.deleteByIdAndOrgId(serviceBuildId, orgId)
        logger.info("[deleteServiceBuildByBuildId] delete service_build - buildId: {}, deletedRows: {}, durationMs: {}", serviceBuildId, buildDeleted, System.currentTimeMillis() - buildStart)
        // Zero deleted build rows raises not-found even though the earlier deletes in this
        // transaction have already run.
        if (buildDeleted == 0) {
            throw serviceBuildNotFound(serviceBuildId)
        }

        // The audit record is written only after the build row is confirmed deleted.
        val org = organizationService.getById(orgId)
        auditService.record(
            AuditWriteRequest(
                organization = org,
                eventType = AuditEventType.BUILD_DELETED_SERVICE,
                summary = "Service build $serviceBuildId deleted.",
                actor = AuditActor.user(userDetails),
                target = AuditTarget.build(serviceBuildId),
                details = BuildDeletedAuditDetails(build.repoName, build.repoId, build.branchName, reason),
            )
        )
    }

    private fun ServiceBuildSummary.toBuildDetails(modeName: String, specId: String, threshold: Int = 0): BuildDetails {
        // The mode is resolved from the mode name together with this summary's id and the
        // requested spec id, not from the name alone.
        val specMode = SpecMode.resolve(modeName, this.id, specId)
        // If no specification matches, or more than one does, singleOrNull gives null, so covered
        // and total both become 0 and the status is "failed".
        val summary = specifications.singleOrNull { summary ->
            summary.specId == specId && summary.mode == specMode
        }
        val covered = summary?.absoluteCoverage ?: 0
        val total = summary?.totalOperationInSpec ?: 0
        // buildTs is read as UTC wall time and converted to epoch millis for the Joda DateTime.
        return BuildDetails(
            id = this.serviceBuildId,
            buildNumber = this.serviceBuildId.toString(),
            serviceName = serviceDisplayName,
            branchName = branch,
            status = deriveBuildStatus(covered, total, threshold(specMode, threshold)),
            timestamp = DateTime(buildTs.toInstant(ZoneOffset.UTC).toEpochMilli()),
            totalOperations = total,
            absoluteCoverage = covered,
        )
    }

    // Consumer builds are measured against a fixed coverage threshold.
    private fun threshold(mode: SpecMode, serviceThreshold: Int): Int = when (mode) {
        SpecMode.PROVIDE -> serviceThreshold
        SpecMode.CONSUME -> 75
    }

    /**
     * Worked cases with threshold 75: total 0 gives "failed" whatever is covered; covered 80 gives
     * "success"; covered 10 gives "partial"; covered 0 with total 5 gives "failed". With threshold
     * 0, covered 0 and total 5 gives "success", because 0 >= 0 is checked before covered > 0.
     */
    private fun deriveBuildStatus(covered: Int, total: Int, threshold: Int): String = when {
        total == 0 -> "failed"
        covered >= threshold -> "success"
        covered > 0 -> "partial"
        else -> "failed"
    }

    fun getMockUsage(serviceId: Long, specId: String, orgId: String): MockUsageResponse {
        // A service owned by another org raises the same not-found error as a missing one.
        val service = serviceRepository.findServiceByBuildId(serviceId)
            ?.takeIf { it.orgId == orgId }
            ?: throw serviceBuildNotFound(serviceId)

        val build = serviceBuildRepository.findById(serviceId)
            .orElseThrow { serviceBuildNotFound(serviceId) }

        // CTRF builds take their stub usage report from the build's stored data and skip the
        // operation rows below.
        if (build.isCtrfBuild(objectMapper)) {
            val org = licenseService.resolveLicense(build.licenseId).organization
            // The specification must exist in the central repo for this org, or
            // IllegalArgumentException is raised.
            val specRepository = centralRepoStore.findSpecification(orgId, specId)
                ?: throw IllegalArgumentException("Specification $specId not found while fetching mock usage for service build: $serviceId")
            return MockUsageResponse(
                specId = specId,
                repoUrl = specRepository.repoUrl,
                branch = specRepository.branch,
                path = specRepository.path,
                type = specRepository.type,
                stubUsageReport = CtrfBuildData.buildStubUsageReport(build, objectMapper, org),
            )
        }

        val usages = serviceRepository.findOperations(service.id, specId, orgId)
        // A legacy build with no operation rows returns the empty legacy response after a warning
        // rather than failing.
        if (usages.isEmpty()) {
            logger.warn("No operations found for service build $serviceId, spec $specId in org $orgId")
            return MockUsageResponse.emptyLegacyBuildResponse()
        }
        // Spec metadata comes from the first usage row. Missing text fields become an empty
        // string, while repoUrl and branch stay null.
        val spec = usages.firstOrNull()?.specification
        return MockUsageResponse(
            specId = spec?.specId ?: "",
            repoUrl = spec?.specRepoUrl,
            branch = spec?.specBranch,
            path = spec?.specPath ?: "",
            type = spec?.specType ?: "",
            operations = usages.map { usage ->
                MockServiceSpecificationOperation(
                    operationName = usage.operationKey,
                    path = usage.path ?: "",
                    method = usage.method ?: "",
                    responseCode = usage.responseCode ?: 0,
                    count = usage.count,
                )
            },
        )
    }

    /**
     * Returns null when the store finds no matching build; branch may be null.
     */
    fun getLatestCentralRepoBuild(repo: String, specIds: List<String>, branch: String? = null): LatestCentralRepoBuildResponse? {
        val build = centralRepoStore.findLatestBuild(repo, specIds, branch) ?: return null
        return LatestCentralRepoBuildResponse(
            timestamp = DateTime(build.ts.toInstant(ZoneOffset.UTC).toEpochMilli()),
            repoUrl = repo,
            specPath = build.specPath,
            totalOperations = build.totalOperationsCount,
        )
    }

    /**
     * Every not-found path in this service raises InvalidTokenException with the same message.
     */
    private fun serviceBuildNotFound(id: Long) = InvalidTokenException("No service build found for service build id: $id")
}
