/*
 * Tracks usage backfill from legacy service builds. It picks builds still awaiting backfill and
 * sums their operation counts per protocol into LegacyServiceBuildUsageAggregate rows. It then
 * records each build's outcome in legacy_service_build_usage_backfill. Any tracking row, completed
 * or failed, drops the build from the pending query.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository
import java.time.LocalDateTime
import java.util.UUID

@Repository
@Qualifier("ralraro.LegacyServiceBuildUsageBackfillRepository")
class LegacyServiceBuildUsageBackfillRepository(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
) {
    fun findPendingBuildIds(batchSize: Int): List<Long> {
        // Picks completed LEGACY builds of an existing organization with at least one service and
        // no tracking row. DISTINCT collapses the duplicate ids the service join yields for builds
        // with several services. Oldest build comes first, with id breaking ties.
        return jdbcTemplate.queryForList(
            """
            SELECT DISTINCT sb.id
            FROM service_build sb
            INNER JOIN organization o ON o.id = sb.org_id
            INNER JOIN service s ON s.service_build_id = sb.id
            LEFT JOIN legacy_service_build_usage_backfill lub ON lub.service_build_id = sb.id
            WHERE sb.report_format = 'LEGACY'
              AND sb.processing_status = 'COMPLETED'
              AND lub.service_build_id IS NULL
            ORDER BY sb.build_ts ASC, sb.id ASC
            LIMIT :batchSize
            """.trimIndent(),
            mapOf("batchSize" to batchSize),
            Long::class.java,
        )
    }

    fun loadUsageAggregates(serviceBuildId: Long): List<LegacyServiceBuildUsageAggregate> {
        // Returns one row per protocol. 'provide' operation counts go to coveredTestCount and
        // 'consume' counts to mockCount, while other modes add zero to both. For example, provide
        // counts 3 and 4 plus a consume count of 5 give 7 and 5. A build with no specifications or
        // operations yields an empty list, and a null source_ip comes back as a fixed default
        // address.
        return jdbcTemplate.query(
            """
            SELECT
                sb.id AS service_build_id,
                sb.org_id,
                sb.license_id,
                COALESCE(sb.source_ip, '169.254.0.0') AS source_ip,
                sb.build_ts,
                ss.protocol,
                SUM(CASE WHEN ss.mode = 'provide' THEN sso.count ELSE 0 END) AS covered_test_count,
                SUM(CASE WHEN ss.mode = 'consume' THEN sso.count ELSE 0 END) AS mock_count
            FROM service_build sb
            INNER JOIN service s ON s.service_build_id = sb.id
            INNER JOIN service_specification ss ON ss.service_id = s.id
            INNER JOIN service_specification_operation sso ON sso.service_specification_id = ss.id
            WHERE sb.id = :serviceBuildId
            GROUP BY sb.id, sb.org_id, sb.license_id, source_ip, sb.build_ts, ss.protocol
            ORDER BY ss.protocol
            """.trimIndent(),
            mapOf("serviceBuildId" to serviceBuildId),
        ) { rs, _ ->
            LegacyServiceBuildUsageAggregate(
                serviceBuildId = rs.getLong("service_build_id"),
                orgId = rs.getString("org_id"),
                licenseId = rs.getObject("license_id", UUID::class.java),
                sourceIp = rs.getString("source_ip"),
                buildTs = rs.getTimestamp("build_ts").toLocalDateTime(),
                protocol = rs.getString("protocol"),
                coveredTestCount = rs.getLong("covered_test_count"),
                mockCount = rs.getLong("mock_count"),
            )
        }
    }

    fun markBackfillCompleted(serviceBuildId: Long) {
        upsertBackfillStatus(serviceBuildId, BackfillStatus.COMPLETED, null, true)
    }

    fun markBackfillFailed(serviceBuildId: Long, error: String?) {
        // Keeps at most the first 2000 characters of the error and writes backfilled_at_ts as
        // null.
        upsertBackfillStatus(serviceBuildId, BackfillStatus.FAILED, error?.take(2000), false)
    }

    fun emptyLabelsHash(): String {
        // Hash of an empty label set, made with the same function OrgUsageDump uses.
        return OrgUsageDump.computeLabelsHash(toSortedSet(emptyList()))
    }

    private fun upsertBackfillStatus(
        serviceBuildId: Long,
        status: BackfillStatus,
        error: String?,
        backfilled: Boolean,
    ) {
        // Inserts the row or, on an existing key, overwrites it, so a later attempt replaces an
        // earlier outcome. last_attempt_ts uses the database clock, while backfilled_at_ts uses
        // the application clock.
        jdbcTemplate.update(
            """
            INSERT INTO legacy_service_build_usage_backfill (
                service_build_id, status, last_attempt_ts, backfilled_at_ts, error
            ) VALUES (
                :serviceBuildId, :status, CURRENT_TIMESTAMP, :backfilledAtTs, :error
            )
            ON DUPLICATE KEY UPDATE
                status = VALUES(status),
                last_attempt_ts = CURRENT_TIMESTAMP,
                backfilled_at_ts = VALUES(backfilled_at_ts),
                error = VALUES(error)
            """.trimIndent(),
            mapOf(
                "serviceBuildId" to serviceBuildId,
                "status" to status.name,
                "backfilledAtTs" to if (backfilled) LocalDateTime.now() else null,
                "error" to error,
            ),
        )
    }

    companion object {
        // Name-based UUID, stable for the same inputs.
        fun deterministicUuid(serviceBuildId: Long, part1: String, part2: String): UUID {
            // For example, 42, HTTP, tests gives the seed legacy-usage-backfill:42:HTTP:tests. Its
            // UTF-8 bytes are hashed into a version 3 UUID.
            val seed = buildString {
                append("legacy-usage-backfill:")
                append(serviceBuildId)
                append(':')
                append(part1)
                append(':')
                append(part2)
            }
            return UUID.nameUUIDFromBytes(seed.toByteArray())
        }
    }
}
