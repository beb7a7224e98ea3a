/*
 * Turns a list of services into one coverage snapshot per spec id. Specifications from all
 * services are grouped by specId. Each group's defined, context and coverage operations are then
 * counted against the central repository operations stored under the same id.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.dtos.service.SpecSnapshot

class ServiceSpecSnapshotBuilder(
    private val services: List<Service>,
    private val operationsBySpecId: Map<String, Set<CentralRepoSpecificationOperation>>
) {
    /**
     * Output keys keep the order in which spec ids first appear, because LinkedHashMap preserves
     * insertion order and mapValues keeps it.
     */
    fun buildSpecSnapshots(): Map<String, SpecSnapshot> {
        val allSpecs = services.flatMap { it.specifications }
        val specsBySpecId = LinkedHashMap<String, MutableList<ServiceSpecification>>()
        for (specification in allSpecs) {
            // Example: two services that both list spec "a" produce one group of two
            // specifications, so "a" gets a single merged snapshot.
            specsBySpecId.getOrPut(specification.specId) { mutableListOf() }.add(specification)
        }

        return specsBySpecId.mapValues { (specId, specifications) ->
            val centralRepoOperations = operationsBySpecId[specId].orEmpty()
            val defined = SpecificationOperations.definedOperations(specifications)
            val context = SpecificationOperations.contextOperations(specifications)
            val coverage = SpecificationOperations.coverageOperations(specifications)

            val definedCoverage = OperationCoverage.countDefined(centralRepoOperations, defined)
            val contextCoverage = OperationCoverage.countCovered(centralRepoOperations, context)
            val fullCoverage = OperationCoverage.countCovered(centralRepoOperations, coverage)

            SpecSnapshot(specId, definedCoverage, contextCoverage, fullCoverage)
        }
    }
}
