/*
 * Turns one org's daily snapshot of central-repo and service specification operations into
 * per-operation summaries, joined on specId. Each central operation gets the de-duplicated,
 * name-sorted services whose covered provider or used consumer operations match it. The snapshot's
 * date, orgId and latestBuildTsConsidered are copied unchanged into every summary.
 */
package io.ralraro.insights.backend.internal.models.domain

import java.time.LocalDate
import java.time.LocalDateTime

data class OrgContractSnapshot(
    val orgId: String,
    val date: LocalDate,
    val centralOperations: List<CentralRepoSpecificationOperation>,
    val serviceOperations: List<ServiceSpecificationOperation>,
    val latestBuildTsConsidered: LocalDateTime?
) {
    /**
     * Only specs that have central operations yield summaries; service operations whose specId has
     * no central counterpart are dropped.
     */
    fun toOperationSummaries(): List<OperationSummary> {
        val serviceOperationsBySpecId = serviceOperations.groupBy { it.specification.specId }
        val centralOperationsBySpecId = centralOperations.groupBy { it.specification.specId }

        // The final sort by repoUrl then specId is stable, so operations within one spec keep
        // their central-list order.
        return centralOperationsBySpecId.values.flatMap { specCentralOperations ->
            val centralOperations = specCentralOperations.distinctBy { it.operationKey }
            // groupBy never yields an empty group, so first() cannot throw here.
            val specId = centralOperations.first().specification.specId
            // A spec with no service operations still yields summaries, with empty provider and
            // consumer lists.
            val serviceOperationsForSpecId = serviceOperationsBySpecId[specId].orEmpty()

            // Both lists are computed once per spec, outside the per-operation loop, and then
            // matched against each central operation.
            val coveredProviderOperations = serviceOperationsForSpecId.coveredProviderOperations()
            val usedConsumerOperations = serviceOperationsForSpecId.usedConsumerOperations()

            centralOperations.map { centralOperation ->
                val matchingCoveredProviders = coveredProviderOperations.matchingProvidersFor(centralOperation)
                val matchingUsedConsumers = usedConsumerOperations.matchingConsumersFor(centralOperation)

                OperationSummary(
                    orgId = orgId,
                    date = date,
                    specId = specId,
                    repoUrl = centralOperation.specification.centralRepo.repoUrl,
                    specPath = centralOperation.specification.specPath,
                    type = centralOperation.specification.type,
                    centralOperation = centralOperation,
                    latestBuildTsConsidered = latestBuildTsConsidered,
                    coveredWithProviders = matchingCoveredProviders
                        .map { it.specification.service.toSummaryServiceRef() }
                        .distinct()
                        .sortedBy { it.name },
                    usedWithConsumers = matchingUsedConsumers
                        .map { it.specification.service.toSummaryServiceRef() }
                        .distinct()
                        .sortedBy { it.name }
                )
            }
        }.sortedWith(compareBy<OperationSummary> { it.repoUrl }.thenBy { it.specId })
    }
}
