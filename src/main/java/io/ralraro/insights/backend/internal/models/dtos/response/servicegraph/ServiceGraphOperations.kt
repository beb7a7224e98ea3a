/*
 * Warning and operation shapes for the service graph, one operation type per protocol. OpenAPI
 * operations group their response codes, and the AsyncAPI action and gRPC package may be null.
 */
package io.ralraro.insights.backend.internal.models.dtos.response.servicegraph

data class ServiceNodeWarning(val type: String, val message: String)

data class ServiceWarning(val type: String, val message: String, val serviceKeys: List<String> = emptyList())

data class OpenApiOperations(val path: String, val method: String, val responseCodes: List<Int> = emptyList())

data class AsyncApiOperations(val channel: String, val action: String?)

data class GraphQLOperations(val operationType: String, val operationName: String)

data class GrpcOperations(val packageName: String?, val service: String, val rpc: String)
