package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table

/**
 * An operation a service tests (PROVIDE spec) or stubs (CONSUME spec), with how often it was
 * exercised and its coverage status from the report.
 */
@Entity
@Table(name = "service_specification_operation")
class ServiceSpecificationOperation(
    operationKey: String = "",
    type: String = "",
    path: String? = null,
    method: String? = null,
    requestContentType: String? = null,
    responseCode: Int? = null,
    responseContentType: String? = null,
    asyncOperation: String? = null,
    asyncChannel: String? = null,
    asyncAction: String? = null,
    graphqlOperationType: String? = null,
    graphqlOperationName: String? = null,
    grpcPackageName: String? = null,
    grpcService: String? = null,
    grpcRpc: String? = null,
    var count: Int = 0,
    var coverageStatus: String? = null,
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_specification_id")
    var specification: ServiceSpecification,
) : SpecificationOperation(
    operationKey, type, path, method, requestContentType, responseCode, responseContentType, asyncOperation,
    asyncChannel, asyncAction, graphqlOperationType, graphqlOperationName, grpcPackageName, grpcService, grpcRpc,
) {
    fun isCovered(): Boolean = coverageStatus.equals(COVERED, ignoreCase = true)

    fun isNotCovered(): Boolean = !isCovered()

    /** This service tests the central operation: same spec, same operation, in a PROVIDE spec. */
    fun providesCentralRepoOperation(operation: CentralRepoSpecificationOperation): Boolean =
        specification.mode == SpecMode.PROVIDE && matches(operation)

    /** This service stubs the central operation: same spec, same operation, in a CONSUME spec. */
    fun stubMatchCentralRepoOperation(operation: CentralRepoSpecificationOperation): Boolean =
        specification.mode == SpecMode.CONSUME && matches(operation)

    private fun matches(operation: CentralRepoSpecificationOperation) =
        specification.specId == operation.specification.specId && operationKey == operation.operationKey

    companion object {
        const val COVERED = "covered"
    }
}
