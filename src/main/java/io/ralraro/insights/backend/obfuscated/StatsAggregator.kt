/*
 * Reads the latest services once and derives everything from that list: the set of provided spec
 * ids, per-service warnings, per-spec warning summaries and one node per service. A spec counts as
 * provided only if some service in the same filtered list provides it. So a workspace filter can
 * produce warnings that the whole-org graph would not.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.AsyncApiOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GraphQLOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.GrpcOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.OpenApiOperations
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNode
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceNodeWarning
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceSpec
import io.ralraro.insights.backend.internal.models.dtos.response.servicegraph.ServiceWarning
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.springframework.stereotype.Service as SpringService
import java.time.LocalDateTime

/**
 * Builds the org's service graph as of a time: one node per latest service, with the specs it
 * provides and its operations per protocol. A service stubbing a spec that no service provides
 * gets a MISSING_PROVIDER warning.
 */
@SpringService
class StatsAggregator(private val serviceRepository: ServiceRepository) {
    fun buildServiceGraph(orgId: String, statsToTs: LocalDateTime, workspaceId: String?): ServiceGraphData {
        // workspaceId is matched against projectId, and null keeps every latest service.
        val services = serviceRepository.findLatestServices(orgId, statsToTs).filter { workspaceId == null || it.projectId == workspaceId }
        // Matching is by specId, not specPath, so two specs that share a path but have different
        // ids do not satisfy each other.
        val providedSpecIds = services.flatMap { it.providedSpecs() }.map { it.specId }.toSet()
        // Each service key maps to one warning per consumed spec that no listed service provides,
        // or to an empty list. With associate, a later service sharing a key replaces the earlier
        // one. Summaries group the same gaps by path, so two services stubbing orders.yaml give
        // one warning listing both keys.
        val analysis = ServiceWarningAnalysis(
            warningsByServiceKey = services.associate { service ->
                service.serviceKey() to service.specifications.filter { it.mode == SpecMode.CONSUME && it.specId !in providedSpecIds }
                    .map { ServiceNodeWarning(MISSING_PROVIDER, "No service provides ${it.specPath}") }
            },
            warningSummaries = services.flatMap { service ->
                service.specifications.filter { it.mode == SpecMode.CONSUME && it.specId !in providedSpecIds }.map { it.specPath to service.serviceKey() }
            }.groupBy({ it.first }, { it.second }).map { (specPath, keys) -> ServiceWarning(MISSING_PROVIDER, "No service provides $specPath", keys.distinct()) },
        )
        return ServiceGraphData(services.map { it.toNode(analysis.warningsByServiceKey[it.serviceKey()].orEmpty()) }, analysis.warningSummaries)
    }

    private fun Service.toNode(warnings: List<ServiceNodeWarning>): ServiceNode {
        // Operations from all specifications, provided and consumed alike, feed the protocol maps.
        val operations = specifications.flatMap { it.operations }
        // An operation goes into every protocol map whose required fields are set, keyed by
        // operationKey, and a later operation with the same key replaces an earlier one. A null
        // responseCode gives an empty list.
        return ServiceNode(
            name = displayName(), serviceKey = serviceKey(), repoId = repoId, repoUrl = repoUrl, projectId = projectId,
            ralraroConfigPath = ralraroConfigPath,
            providedSpecs = providedSpecs().map { ServiceSpec(it.specId, it.specType, it.specPath, it.specSourceType, it.specRepoUrl) },
            isProviderRepo = isProviderRepo(),
            isMissingProvider = warnings.isNotEmpty(),
            warnings = warnings,
            openApiOperations = operations.filter { it.path != null && it.method != null }
                .associate { it.operationKey to OpenApiOperations(it.path!!, it.method!!, listOfNotNull(it.responseCode)) },
            asyncApiOperations = operations.filter { it.asyncChannel != null }
                .associate { it.operationKey to AsyncApiOperations(it.asyncChannel!!, it.asyncAction) },
            graphQLOperations = operations.filter { it.graphqlOperationName != null }
                .associate { it.operationKey to GraphQLOperations(it.graphqlOperationType.orEmpty(), it.graphqlOperationName!!) },
            grpcOperations = operations.filter { it.grpcService != null && it.grpcRpc != null }
                .associate { it.operationKey to GrpcOperations(it.grpcPackageName, it.grpcService!!, it.grpcRpc!!) },
        )
    }

    companion object {
        const val MISSING_PROVIDER = "MISSING_PROVIDER"
    }
}
