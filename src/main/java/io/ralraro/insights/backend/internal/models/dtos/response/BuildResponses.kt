/*
 * Response shapes for build listings, raw test data and CTRF reports. CtrfBuildData's factories
 * parse a stored report string into a Jackson tree. Each factory attaches one piece of
 * attribution: a license key for coverage reports, the organization name for stub usage, and the
 * licensee name for BCC reports.
 */
package io.ralraro.insights.backend.internal.models.dtos.response

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BccBuild
import io.ralraro.insights.backend.internal.models.domain.BccBuildSpecification
import io.ralraro.insights.backend.internal.models.domain.CentralRepoSpecification
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.SpecificationRow
import org.joda.time.DateTime

data class BuildListResponse(val builds: List<BuildDetails>, val total: Int)

data class BccBuildReportResponse(
    val id: Long,
    val orgId: String,
    val data: CtrfBuildData,
    val selectedSpecification: SpecificationRow,
)

data class TestDataRecord(
    val virtualServices: Map<*, *>?,
    val ralraroConfig: Map<*, *>?,
    val createdTs: DateTime,
    val updatedTs: DateTime,
    val metadata: Map<*, *>?,
    val licenseKey: String?,
    val sourceIP: String?,
)

/**
 * The coverage report and the specification are optional and default to null.
 */
data class BuildTestDataResponse(
    val serviceBuildId: Long,
    val orgId: String,
    val records: List<TestDataRecord>,
    val coverageReport: CtrfBuildData? = null,
    val specification: CentralRepoSpecification? = null,
)

/** A stored CTRF report section, parsed, with who it was reported under. */
data class CtrfBuildData(
    val report: JsonNode?,
    val licenseKey: String? = null,
    val organizationName: String? = null,
    val licenseeName: String? = null,
) {
    companion object {
        /**
         * A build with no coverage data gives a null report instead of failing, but malformed JSON
         * makes readTree throw.
         */
        fun buildCoverageReport(build: ServiceBuild, objectMapper: ObjectMapper, licenseKey: String?) =
            CtrfBuildData(build.apiCoverageReportData?.let(objectMapper::readTree), licenseKey = licenseKey)

        /**
         * Same pattern as the coverage report, reading stubUsageReportData instead.
         */
        fun buildStubUsageReport(build: ServiceBuild, objectMapper: ObjectMapper, organization: Organization) =
            CtrfBuildData(build.stubUsageReportData?.let(objectMapper::readTree), organizationName = organization.name)

        /** Keeps only the tests of the selected specification, whose suite is its spec path. */
        fun buildBccReport(build: BccBuild, selectedSpecification: BccBuildSpecification, objectMapper: ObjectMapper, licenseeName: String): CtrfBuildData {
            // Filtering mutates the parsed tree in place. If results.tests is missing or not an
            // array, the cast yields null and the whole report is returned. Example: with tests
            // from suites a.yaml and b.yaml and a selected path of a.yaml, only the a.yaml tests
            // remain.
            val report = objectMapper.readTree(build.ctrfReportData)
            (report.path("results").path("tests") as? com.fasterxml.jackson.databind.node.ArrayNode)?.let { tests ->
                tests.removeAll { it.path("suite").asText() != selectedSpecification.specPath }
            }
            return CtrfBuildData(report, licenseeName = licenseeName)
        }
    }
}
