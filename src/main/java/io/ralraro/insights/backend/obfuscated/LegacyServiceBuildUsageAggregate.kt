/*
 * One protocol's summed covered-test and mock counts for a legacy service build, with the build's
 * identifying fields.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.LocalDateTime
import java.util.UUID

data class LegacyServiceBuildUsageAggregate(
    val serviceBuildId: Long,
    val orgId: String,
    val licenseId: UUID?,
    val sourceIp: String,
    val buildTs: LocalDateTime,
    val protocol: String,
    val coveredTestCount: Long,
    val mockCount: Long,
)
