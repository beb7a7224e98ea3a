/*
 * Turns one stored ServiceBuild into a new, unsaved Service entity. The build's fields are copied,
 * then each JSON report column is parsed and its specifications and operations are attached with
 * references back to their parents. The coverage report is read before the stub usage report, so
 * provided specs come before consumed ones in the service's list.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ralraro.insights.backend.internal.models.domain.Service
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecification
import io.ralraro.insights.backend.internal.models.domain.ServiceSpecificationOperation
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import org.springframework.stereotype.Component

/**
 * Maps a service build into its service: the coverage report gives the specs it provides and the
 * stub usage report the specs it consumes.
 */
@Component
class ServiceMapper(private val objectMapper: ObjectMapper) {
    fun toService(build: ServiceBuild): Service {
        // A null config path becomes an empty string, and every other field is copied as it is.
        val service = Service(
            serviceBuildId = build.id, orgId = build.orgId, repoId = build.repoId, repoName = build.repoName,
            repoUrl = build.repoUrl, branch = build.branchName, projectId = build.projectId,
            ralraroConfigPath = build.ralraroConfigPath.orEmpty(), buildTs = build.buildTs,
        )
        addSpecifications(service, build.apiCoverageReportData, SpecMode.PROVIDE)
        addSpecifications(service, build.stubUsageReportData, SpecMode.CONSUME)
        return service
    }

    private fun addSpecifications(service: Service, reportJson: String?, mode: SpecMode) {
        // A null report column adds nothing, while malformed JSON makes readValue throw, so
        // toService fails as a whole.
        val report = reportJson?.let { objectMapper.readValue<ReportSpecifications>(it) } ?: return
        report.specifications.forEach { reported ->
            val specKey = SpecificationKeyUtils.toSpecificationKey(reported.specPath)
            // The id hashes the spec's own repo URL, or the service's repo URL when none is
            // reported, together with the normalised path. So './api/x.yaml' and 'api\x.yaml' in
            // the same repo give the same specId, and the spec type is stored lowercased.
            val specification = ServiceSpecification(
                specId = ServiceKeyBuilder.buildKey("${reported.specRepoUrl ?: service.repoUrl}/$specKey"),
                specSourceType = reported.specSourceType, specRepoUrl = reported.specRepoUrl, specBranch = reported.specBranch,
                specPath = specKey, specType = reported.specType.lowercase(), protocol = reported.protocol,
                apiCoverage = reported.apiCoverage, absoluteCoverage = reported.absoluteCoverage,
                coveredOperations = reported.coveredOperations, totalOperationsWithFilters = reported.totalOperationsWithFilters,
                operationsCount = reported.operationsCount, mode = mode, service = service,
            )
            // Every operation points back to this specification, which joins the service only
            // after all its operations are attached.
            reported.operations.forEach { op ->
                specification.operations.add(
                    ServiceSpecificationOperation(
                        op.key(), op.type, op.path, op.method, op.requestContentType, op.responseCode, op.responseContentType,
                        op.asyncOperation, op.asyncChannel, op.asyncAction, op.graphqlOperationType, op.graphqlOperationName,
                        op.grpcPackageName, op.grpcService, op.grpcRpc, op.count, op.coverageStatus, specification,
                    )
                )
            }
            service.specifications.add(specification)
        }
    }
}
