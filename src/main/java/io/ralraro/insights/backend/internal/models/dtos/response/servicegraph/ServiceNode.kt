/*
 * Describes a service-graph node: identity, repository, config path, provided specs, provider
 * flags, warnings and per-protocol operation maps.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

/**
 * Collections default to empty and both flags to false, so only the six string fields must be
 * supplied.
 */
data class ServiceNode(
    val name: String,
    val serviceKey: String,
    val repoId: String,
    val repoUrl: String,
    val projectId: String,
    val ralraroConfigPath: String,
    val providedSpecs: List<ServiceSpec> = emptyList(),
    val isProviderRepo: Boolean = false,
    val isMissingProvider: Boolean = false,
    val warnings: List<ServiceNodeWarning> = emptyList(),
    val openApiOperations: Map<String, OpenApiOperations> = emptyMap(),
    val asyncApiOperations: Map<String, AsyncApiOperations> = emptyMap(),
    val graphQLOperations: Map<String, GraphQLOperations> = emptyMap(),
    val grpcOperations: Map<String, GrpcOperations> = emptyMap()
)
