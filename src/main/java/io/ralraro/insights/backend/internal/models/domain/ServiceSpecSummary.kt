/*
 * Carries one row of a native SQL coverage summary for each service and spec pair. The named
 * result-set mapping reads eight columns and passes them, in order, to the secondary constructor.
 * That constructor turns the text mode column into a SpecMode and then fills the primary
 * data-class fields.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.enums.SpecMode
import jakarta.persistence.ColumnResult
import jakarta.persistence.ConstructorResult
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.SqlResultSetMapping

/**
 * The mapping's column order and types must match the secondary constructor's parameters one for
 * one. The mode column is declared as String, so the String-taking constructor is the one matched,
 * not the primary one that takes SpecMode.
 */
@Entity
@SqlResultSetMapping(
    name = "ServiceSpecificationSummaryRowMapping",
    classes = [ConstructorResult(
        targetClass = ServiceSpecSummary::class,
        columns = [
            ColumnResult(name = "service_id", type = Long::class),
            ColumnResult(name = "spec_id", type = String::class),
            ColumnResult(name = "mode", type = String::class),
            ColumnResult(name = "api_coverage_percentage", type = Int::class),
            ColumnResult(name = "absolute_coverage_percentage", type = Int::class),
            ColumnResult(name = "covered_operations", type = Int::class),
            ColumnResult(name = "total_operations_with_filters", type = Int::class),
            ColumnResult(name = "total_operations_in_spec", type = Int::class)
        ]
    )]
)
/**
 * The coverage counts are nullable, so a row with NULL columns still maps. The defaults of 0 apply
 * only when callers build the object directly and leave those arguments out.
 */
data class ServiceSpecSummary(
    @Id
    val serviceId: Long = 0,
    val specId: String = "",
    val mode: SpecMode,
    val apiCoverage: Int? = 0,
    val absoluteCoverage: Int? = 0,
    val coveredOperations: Int? = 0,
    val totalOperationsWithFilters: Int? = 0,
    val totalOperationInSpec: Int? = 0
) {
    // The total_operations_in_spec column arrives as operationsCount and is stored as
    // totalOperationInSpec. SpecMode.resolve receives the service and spec ids along with the raw
    // mode text.
    constructor(
        serviceId: Long,
        specId: String,
        mode: String,
        apiCoverage: Int?,
        absoluteCoverage: Int?,
        coveredOperations: Int?,
        totalOperationsWithFilters: Int?,
        operationsCount: Int?
    ) : this(
        serviceId = serviceId,
        specId = specId,
        mode = SpecMode.resolve(mode, serviceId, specId),
        apiCoverage = apiCoverage,
        absoluteCoverage = absoluteCoverage,
        coveredOperations = coveredOperations,
        totalOperationsWithFilters = totalOperationsWithFilters,
        totalOperationInSpec = operationsCount
    )
}
