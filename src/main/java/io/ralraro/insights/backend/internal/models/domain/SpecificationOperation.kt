package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.MappedSuperclass

/**
 * The columns that identify an operation of a specification, for any protocol: OpenAPI path,
 * method, content types and response code; AsyncAPI operation, channel and action; GraphQL
 * operation type and name; gRPC package, service and rpc. operationKey joins them into one key.
 */
@MappedSuperclass
abstract class SpecificationOperation(
    var operationKey: String,
    var type: String,
    var path: String?,
    var method: String?,
    var requestContentType: String?,
    var responseCode: Int?,
    var responseContentType: String?,
    var asyncOperation: String?,
    var asyncChannel: String?,
    var asyncAction: String?,
    var graphqlOperationType: String?,
    var graphqlOperationName: String?,
    var grpcPackageName: String?,
    var grpcService: String?,
    var grpcRpc: String?,
) {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id: Long = 0
}
