/*
 * Turns one received service build into an upserted service row and records whether that worked.
 * processServiceBuild checks the config path and backfills the project identity. It then maps and
 * upserts the service, and stores build test data for legacy builds. Any Exception marks the build
 * failed instead of propagating. The build is saved whether processing succeeded or threw an
 * Exception, so its status reaches the repository either way. Each save runs in its own
 * transaction, so a failed save cannot roll back the failed status.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import jakarta.transaction.Transactional
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.ServiceBuildProcessor")
class ServiceBuildProcessor(
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceRepository: ServiceRepository,
    private val serviceMapper: ServiceMapper,
    private val buildTestDataHandler: BuildTestDataService
) {
    private val log = LoggerFactory.getLogger(javaClass)

    @Transactional(Transactional.TxType.NOT_SUPPORTED)
    fun processServiceBuild(serviceBuild: ServiceBuild) {
        val startTime = System.currentTimeMillis()
        try {
            // A null config path throws IllegalArgumentException, which is caught below, so the
            // build is marked failed with this message.
            requireNotNull(serviceBuild.ralraroConfigPath) { "ralraroConfigPath is null — cannot process service build id=${serviceBuild.id}" }

            backfillProjectIdentity(serviceBuild)

            val service = serviceMapper.toService(serviceBuild)
            // The id returned by upsert is the one the build test data is stored under.
            val serviceId = serviceRepository.upsert(service)

            processBuildTestData(serviceId, serviceBuild)

            serviceBuild.markCompleted()
            val elapsedTime = System.currentTimeMillis() - startTime
            log.info("Processed service build id=${serviceBuild.id} in ${elapsedTime}ms")
        } catch (e: Exception) {
            // Because the exception is caught, the method returns normally and the failed status
            // is saved below.
            serviceBuild.markFailed(e.message)
            val elapsedTime = System.currentTimeMillis() - startTime
            log.error("Failed to process service build id=${serviceBuild.id} in ${elapsedTime}ms: ${e.message}")
        }

        serviceBuildRepository.save(serviceBuild)
    }

    // When a repo first reports a projectId distinct from its repoId, earlier rows that used the repoId get the projectId.
    private fun backfillProjectIdentity(serviceBuild: ServiceBuild) {
        // A build whose projectId equals its repoId has nothing to backfill.
        if (serviceBuild.projectId == serviceBuild.repoId) return

        // With no earlier build for this org and repo, there are no older rows to reassign.
        val existingBuild = serviceBuildRepository.findPreviousBuild(
            serviceBuild.orgId,
            serviceBuild.repoId,
            serviceBuild.id
        ) ?: return

        // Example: the previous build had repoId r1 and projectId r1, and this build reports
        // projectId p1. Service and service_build rows for r1 then move to p1. If the previous
        // build already had a distinct projectId, nothing is reassigned.
        if (serviceBuild.projectId != serviceBuild.repoId && existingBuild.projectId == existingBuild.repoId) {
            val updatedServiceRows = serviceRepository.reassignProject(
                orgId = serviceBuild.orgId,
                repoId = serviceBuild.repoId,
                projectId = serviceBuild.projectId,
                excludingServiceBuildId = serviceBuild.id
            )
            val updatedServiceBuildRows = serviceBuildRepository.reassignProject(
                orgId = serviceBuild.orgId,
                repoId = serviceBuild.repoId,
                projectId = serviceBuild.projectId,
                currentServiceBuildId = serviceBuild.id
            )
            log.info(
                "SERVICE_IDENTITY_BACKFILL Backfilled projectId '{}' for orgId={}, repoId={} after receiving it for the first time in serviceBuildId={}. Updated service_build rows={}, service rows={}.",
                serviceBuild.projectId,
                serviceBuild.orgId,
                serviceBuild.repoId,
                serviceBuild.id,
                updatedServiceBuildRows,
                updatedServiceRows,
            )
        }
    }

    private fun processBuildTestData(serviceId: Long, serviceBuild: ServiceBuild) {
        // Test data is saved only for builds that are both legacy and carry test data; every other
        // build skips this step.
        if (!serviceBuild.isLegacy() || !serviceBuild.hasBuildTestData) return

        buildTestDataHandler.saveServiceBuildTestData(serviceId, serviceBuild)
    }
}
