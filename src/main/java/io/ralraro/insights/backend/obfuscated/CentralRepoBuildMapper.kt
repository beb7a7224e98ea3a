/*
 * Parses a central-repo build's stored report JSON into tolerant data classes and converts it into
 * a CentralRepo entity graph. Each reported specification becomes a CentralRepoSpecification whose
 * id comes from the repo URL and the converted spec key. Each reported operation becomes a
 * CentralRepoSpecificationOperation linked back to its specification. Unknown JSON fields are
 * ignored, and missing ones take the declared defaults.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ralraro.insights.backend.internal.models.domain.CentralRepo
import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecificationOperation
import org.springframework.stereotype.Component

/**
 * A report section listing specifications with their operations. The service sections add the
 * coverage figures of each spec and the count and coverage status of each operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReportSpecifications(val specifications: List<ReportSpecification> = emptyList())

/**
 * Only specPath has no default, so a specification entry without it fails to parse. A spec with no
 * type is read as openapi.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReportSpecification(
    val specPath: String,
    val specType: String = "openapi",
    val specRepoUrl: String? = null,
    val specBranch: String? = null,
    val specSourceType: String = "",
    val protocol: String = "",
    val apiCoverage: Int? = null,
    val absoluteCoverage: Int? = null,
    val coveredOperations: Int? = null,
    val totalOperationsWithFilters: Int? = null,
    val operationsCount: Int? = null,
    val operations: List<ReportOperation> = emptyList(),
)

/**
 * Every field has a default, so an empty JSON object parses. The mapper below does not copy count
 * or coverageStatus. Example for key(): method GET, path /pets, response code 200 and no
 * operationKey give "GET /pets 200".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ReportOperation(
    val operationKey: String? = null,
    val type: String = "openapi",
    val path: String? = null,
    val method: String? = null,
    val requestContentType: String? = null,
    val responseCode: Int? = null,
    val responseContentType: String? = null,
    val asyncOperation: String? = null,
    val asyncChannel: String? = null,
    val asyncAction: String? = null,
    val graphqlOperationType: String? = null,
    val graphqlOperationName: String? = null,
    val grpcPackageName: String? = null,
    val grpcService: String? = null,
    val grpcRpc: String? = null,
    val count: Int = 0,
    val coverageStatus: String? = null,
) {
    /** The reported key, or the operation's identifying fields joined by spaces. */
    fun key(): String = operationKey ?: listOfNotNull(
        method, path, responseCode, asyncOperation, asyncChannel, asyncAction, graphqlOperationType,
        graphqlOperationName, grpcPackageName, grpcService, grpcRpc,
    ).joinToString(" ")
}

/** Maps a central-repo build's report into the central repo and its specifications. */
@Component
class CentralRepoBuildMapper(private val objectMapper: ObjectMapper) {
    /**
     * readValue throws on malformed JSON or on a specification without specPath, so nothing is
     * built.
     */
    fun toCentralRepo(build: CentralRepoBuild): CentralRepo {
        val report = objectMapper.readValue<ReportSpecifications>(build.ralraroCentralRepoReportJson)
        // Copies the build's identity onto the repo; centralRepoBuildId ties it to the build it
        // came from.
        val centralRepo = CentralRepo(
            centralRepoBuildId = build.id, orgId = build.orgId, repoId = build.repoId, repoUrl = build.repoUrl,
            branch = build.branch, buildTs = build.buildTs,
        )
        report.specifications.forEach { reported ->
            val specKey = SpecificationKeyUtils.toSpecificationKey(reported.specPath)
            // specId is built from the repo URL and the spec key joined by a slash. The type is
            // lowercased, so "OpenAPI" is stored as "openapi".
            val specification = CentralRepoSpecification(
                specId = ServiceKeyBuilder.buildKey("${build.repoUrl}/$specKey"), specPath = specKey,
                type = reported.specType.lowercase(), centralRepo = centralRepo,
            )
            // Operation types are kept as reported, unlike the spec type. key() gives a reported
            // operationKey priority over the joined fields.
            reported.operations.forEach { op ->
                specification.operations.add(
                    CentralRepoSpecificationOperation(
                        op.key(), op.type, op.path, op.method, op.requestContentType, op.responseCode, op.responseContentType,
                        op.asyncOperation, op.asyncChannel, op.asyncAction, op.graphqlOperationType, op.graphqlOperationName,
                        op.grpcPackageName, op.grpcService, op.grpcRpc, specification,
                    )
                )
            }
            // Duplicate spec paths in a report are not merged; each becomes its own specification.
            centralRepo.specifications.add(specification)
        }
        return centralRepo
    }
}
