/*
 * Stores and reads back the test data that a build reports, passing both calls straight to
 * BuildTestDataRepository. create wraps its arguments in a new BuildTestData and returns the
 * entity as saved.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BuildTestData
import org.springframework.stereotype.Repository
import java.util.UUID

/** Test data reported with a build, stored through BuildTestDataRepository. */
@Repository
class TestDataRepository(private val buildTestDataRepository: BuildTestDataRepository) {
    /**
     * The three JSON arguments and licenseId may be null and are stored as given; sourceIp goes
     * into the entity's sourceIP field.
     */
    fun create(serviceId: Long, testDataJson: String?, ralraroConfigJson: String?, metadataJson: String?, licenseId: UUID?, sourceIp: String): BuildTestData =
        buildTestDataRepository.save(
            BuildTestData(
                serviceId = serviceId, testDataJson = testDataJson, ralraroConfigJson = ralraroConfigJson,
                metadataJson = metadataJson, licenseId = licenseId, sourceIP = sourceIp,
            )
        )

    fun findByServiceId(serviceId: Long): List<BuildTestData> = buildTestDataRepository.findByServiceId(serviceId)
}
