package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import io.ralraro.insights.backend.internal.models.domain.Service
import java.time.LocalDateTime

/** The services of an org read against the central-repo operations they may provide. */
class ServiceOperationsReport(
    private val serviceStore: ServiceRepository,
    private val orgId: String,
    val operations: Map<String, Set<CentralRepoSpecificationOperation>>,
) {
    /** The latest services at the time; a project id type keeps only services with that project id. */
    fun findServices(timestamp: LocalDateTime, projectIdType: String?): List<Service> =
        serviceStore.findLatestServices(orgId, timestamp).filter { projectIdType == null || it.projectId == projectIdType }
}
