/*
 * Builds sets of operation keys from service specifications, which OperationCoverage then matches
 * against central-repo operations.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification

/** Operation keys of a spec across services: all defined, those exercised, those covered. */
object SpecificationOperations {
    /**
     * Every operation key, with duplicates across services collapsed into one.
     */
    fun definedOperations(specifications: List<ServiceSpecification>): Set<String> =
        specifications.flatMap { it.operations }.map { it.operationKey }.toSet()

    /**
     * Keys of operations with a count above zero.
     */
    fun contextOperations(specifications: List<ServiceSpecification>): Set<String> =
        specifications.flatMap { it.operations }.filter { it.count > 0 }.map { it.operationKey }.toSet()

    /**
     * Keys of operations that isCovered accepts.
     */
    fun coverageOperations(specifications: List<ServiceSpecification>): Set<String> =
        specifications.flatMap { it.operations }.filter { it.isCovered() }.map { it.operationKey }.toSet()
}

/** Counts the central-repo operations whose key is among the given keys. */
object OperationCoverage {
    /**
     * For example, central operations A, B and C matched against keys {A, C, X} give 2; X counts
     * nothing because it is not a central operation.
     */
    fun countDefined(centralRepoOperations: Set<CentralRepoSpecificationOperation>, operationKeys: Set<String>): Int =
        centralRepoOperations.count { it.operationKey in operationKeys }

    /**
     * Uses the same matching as countDefined; only the key set the caller passes differs.
     */
    fun countCovered(centralRepoOperations: Set<CentralRepoSpecificationOperation>, operationKeys: Set<String>): Int =
        countDefined(centralRepoOperations, operationKeys)
}
