/*
 * Spring-managed factory that builds a new ServiceOperationsReport on each call from one service
 * key and its operations map, passing along the injected ServiceRepository.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import org.springframework.stereotype.Service

@Service
class ServiceAnalysisFactory(private val serviceStore: ServiceRepository) {
    fun createReport(
        serviceKey: String,
        operations: Map<String, Set<CentralRepoSpecificationOperation>>
    ): ServiceOperationsReport {
        return ServiceOperationsReport(serviceStore, serviceKey, operations)
    }
}
