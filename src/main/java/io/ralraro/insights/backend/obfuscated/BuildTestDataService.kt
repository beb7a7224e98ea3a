/*
 * Stores test data rows per service and reads them back for a service build. Rows are written
 * either by copying JSON that a ServiceBuild already holds or by serializing sections of a
 * BuildReport with the ObjectMapper. getBuildTestData first checks that the service belongs to the
 * requested org, then loads the build. For a CTRF build it returns a coverage report with the
 * named specification and no records; otherwise it returns every stored test data row for the
 * service, with JSON columns parsed to maps.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.BuildReport
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.extensions.isCtrfBuild
import io.ralraro.insights.backend.internal.models.dtos.response.BuildTestDataResponse
import io.ralraro.insights.backend.internal.models.dtos.response.CtrfBuildData
import io.ralraro.insights.backend.internal.models.dtos.response.TestDataRecord
import java.time.ZoneOffset
import java.util.UUID
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.BuildTestDataService")
class BuildTestDataService(
    private val serviceBuildTestDataRepository: TestDataRepository,
    private val specificationRepository: SpecificationRepository,
    private val serviceRepository: ServiceRepository,
    private val serviceBuildRepository: ServiceBuildRepository,
    private val objectMapper: ObjectMapper,
    private val licenseKeyResolver: LicenseService,
) {
    private val logger = LoggerFactory.getLogger(BuildTestDataService::class.java)

    /**
     * Copies the build's already-serialized JSON as is; a null source IP is stored as an empty
     * string.
     */
    fun saveServiceBuildTestData(
        serviceId: Long,
        build: ServiceBuild,
    ): Long =
        serviceBuildTestDataRepository
            .create(
                serviceId = serviceId,
                testDataJson = build.testDataJson,
                ralraroConfigJson = build.ralraroConfigJson,
                metadataJson = build.metadataJson,
                licenseId = build.licenseId,
                sourceIp = build.sourceIP ?: "",
            ).id

    /**
     * Each optional section is serialized only when present, so a missing section becomes a null
     * column rather than a JSON null string.
     */
    fun saveBuildReportTestData(
        serviceId: Long,
        report: BuildReport,
        licenseId: UUID?,
        sourceIp: String,
    ): Long =
        serviceBuildTestDataRepository
            .create(
                serviceId = serviceId,
                testDataJson = report.ralraroTestData?.let { objectMapper.writeValueAsString(it) },
                ralraroConfigJson = report.ralraroConfig?.let { objectMapper.writeValueAsString(it) },
                metadataJson = report.metadata?.let { objectMapper.writeValueAsString(it) },
                licenseId = licenseId,
                sourceIp = sourceIp,
            ).id

    /**
     * A service that is missing and one owned by another org both end in the same
     * ServiceBuildNotFoundException at the end, so callers cannot tell the two apart.
     */
    fun getBuildTestData(
        serviceBuildId: Long,
        orgId: String,
        specificationName: String,
    ): BuildTestDataResponse =
        serviceRepository
            .findServiceByBuildId(serviceBuildId)
            ?.takeIf { it.orgId == orgId }
            ?.let { service ->
                val build =
                    serviceBuildRepository.findById(serviceBuildId).orElseThrow {
                        // The service matched the org but the build row itself is missing, so the
                        // same exception type is raised with the same message.
                        ServiceBuildNotFoundException("No service build found for service build id: $serviceBuildId")
                    }
                if (build.isCtrfBuild(objectMapper)) {
                    // The license key is resolved from the build's license id and passed into the
                    // coverage report; the specification must exist by name in this org or an
                    // IllegalArgumentException is thrown.
                    val licenseKey: String? = licenseKeyResolver.resolveLicenseKey(build.licenseId)
                    val specification =
                        specificationRepository.findByOrgAndName(orgId, specificationName)
                            ?: throw IllegalArgumentException("Specification $specificationName not found while fetching test data for service build: $serviceBuildId")
                    // CTRF builds never return test data records; the coverage report and
                    // specification take their place.
                    BuildTestDataResponse(
                        serviceBuildId = serviceBuildId,
                        orgId = orgId,
                        records = emptyList(),
                        coverageReport = CtrfBuildData.buildCoverageReport(build, objectMapper, licenseKey),
                        specification = specification,
                    )
                } else {
                    // Rows are read by the service's id, so every stored row for that service is
                    // returned, not only rows for one build.
                    val testDataRecords = serviceBuildTestDataRepository.findByServiceId(service.id)
                    // An empty result is only logged, and the response still goes out with an
                    // empty records list.
                    if (testDataRecords.isEmpty()) {
                        logger.info("No test data found for serviceBuildId: $serviceBuildId in org: $orgId")
                    }
                    BuildTestDataResponse(
                        serviceBuildId = serviceBuildId,
                        orgId = orgId,
                        records =
                            testDataRecords.map {
                                // Each JSON column is parsed into an untyped Map, and a null
                                // column stays null in the record.
                                val virtualServices =
                                    it.testDataJson?.let { dataJson -> objectMapper.readValue(dataJson, Map::class.java) }
                                val ralraroConfig =
                                    it.ralraroConfigJson?.let { dataJson -> objectMapper.readValue(dataJson, Map::class.java) }
                                // The stored timestamps are treated as UTC wall-clock values and
                                // turned into epoch milliseconds for the Joda DateTime, so a
                                // stored 10:00 becomes 10:00 UTC whatever the server zone.
                                val createdTs = DateTime(it.createdTs.toInstant(ZoneOffset.UTC).toEpochMilli())
                                val updatedTs = DateTime(it.updatedTs.toInstant(ZoneOffset.UTC).toEpochMilli())
                                val metadata =
                                    it.metadataJson?.let { dataJson -> objectMapper.readValue(dataJson, Map::class.java) }
                                // The license key is resolved once for each record, so one lookup
                                // runs per row.
                                val licenseKey: String? = licenseKeyResolver.resolveLicenseKey(it.licenseId)

                                TestDataRecord(virtualServices, ralraroConfig, createdTs, updatedTs, metadata, licenseKey, it.sourceIP)
                            },
                    )
                }
            } ?: throw ServiceBuildNotFoundException("No service build found for service build id: $serviceBuildId")
}
