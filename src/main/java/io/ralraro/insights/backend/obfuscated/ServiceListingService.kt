/*
 * Builds the service listing for an organisation at a point in time: one entry per central
 * repository, each with a sorted tree of its specifications. Each entry is also labelled as a
 * provider's own repo or a central one. listServices loads repositories and their provided
 * operations, then derives services and per-spec snapshots from them. It passes these to the spec
 * directory builder, all inside one read-only transaction.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.SpecDirectory
import io.ralraro.insights.backend.internal.models.dtos.response.servicelisting.ServiceListing
import io.ralraro.insights.backend.internal.models.dtos.response.servicelisting.SpecRepoType

import java.time.LocalDateTime

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.ServiceListingService")
class ServiceListingService(
    private val centralRepoStore: CentralRepoStore,
    private val serviceAnalysisFactory: ServiceAnalysisFactory,
    private val specificationStore: BccBuildSpecificationRepository,
) {
    @Transactional(readOnly = true)
    fun listServices(org: String, timestamp: LocalDateTime, projectIdType: String?): List<ServiceListing> {
        // The same org, timestamp and projectIdType go to every lookup, so repositories,
        // operations and services describe the same point in time.
        val centralRepos = centralRepoStore.findCentralRepos(org, timestamp, projectIdType)
        val providedOperationsByRepo = centralRepoStore.findOperationsByRepo(org, timestamp, projectIdType)
        val serviceReport = serviceAnalysisFactory.createReport(org, providedOperationsByRepo)

        val services = serviceReport.findServices(timestamp, projectIdType)
        val specSnapshots = ServiceSpecSnapshotBuilder(services, providedOperationsByRepo).buildSpecSnapshots()

        // Made a set, so repeated spec ids collapse to one entry.
        val specIdsWithBuilds = specificationStore.findDistinctSpecIds(org, timestamp).toSet()

        return centralRepos.map { repo ->
            val providedSpecOperationCounts = repo.specifications
                .associate { it.specId to it.operations.size }
            val specItems = repo.specifications.map { spec ->
                SpecListItem(
                    specId = spec.specId,
                    specPath = spec.specPath,
                    type = spec.type.lowercase(),
                )
            }.sortedWith(SpecComparator())
            // Each repo gets its own tree, but every tree draws on the same snapshots and build
            // set computed once above.
            val specDirectory = SpecDirectory.buildTree(
                specItems = specItems,
                serviceSpecSnapshots = specSnapshots,
                providedSpecOperationCounts = providedSpecOperationCounts,
                specIdsWithBuilds = specIdsWithBuilds,
            )
            val serviceType = resolveSpecRepoType(repo, services)

            ServiceListing(repo.repoUrl, serviceType, specDirectory)
        }
    }

    private fun resolveSpecRepoType(
        repo: CentralRepo,
        services: List<io.ralraro.insights.backend.internal.models.domain.Service>,
    ): SpecRepoType {
        // Gives PROVIDER_REPO only when a service has this repo URL and a project id equal to the
        // repo id, ignoring case. That service must be a provider repo, and every spec it provides
        // must lie in this repo. An empty provided list passes all, so it yields PROVIDER_REPO
        // too.
        val matchingService = findMatchingService(repo, services) ?: return SpecRepoType.CENTRAL_REPO

        if (!matchingService.isProviderRepo()) return SpecRepoType.CENTRAL_REPO

        val centralRepoSpecIds = repo.specifications.map { it.specId }.toSet()
        val providedSpecIds = matchingService.providedSpecs().map { it.specId }

        val coversAllRepoSpecs = providedSpecIds.all { it in centralRepoSpecIds }
        return if (coversAllRepoSpecs) SpecRepoType.PROVIDER_REPO else SpecRepoType.CENTRAL_REPO
    }

    private fun findMatchingService(
        repo: CentralRepo,
        services: List<io.ralraro.insights.backend.internal.models.domain.Service>,
    ) = services.find { it.repoUrl == repo.repoUrl && it.projectId.equals(repo.repoId, ignoreCase = true) }
}
