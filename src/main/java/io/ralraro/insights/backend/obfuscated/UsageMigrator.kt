/*
 * Moves raw usage dumps into org_usage and rebuilds daily summary tables from it. migrateDumps
 * first purges invalid dumps. It then repeatedly reads the oldest valid dumps, tags each with its
 * licensee, and registers their labels per organization. Each batch is inserted into org_usage and
 * then deleted from org_usage_dump. Each upsert method recomputes its aggregates over all of
 * org_usage, so it sees only dumps already migrated.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import io.ralraro.license.core.RalraroProtocol
import jakarta.persistence.EntityManager
import jakarta.transaction.Transactional
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Repository

@Repository
class UsageMigrator(
    private val jdbcTemplate: NamedParameterJdbcTemplate,
    private val entityManager: EntityManager,
    private val labelStore: LabelStore,
    private val licenseLookup: LicenseRepository
) {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)

    /**
     * Runs in one transaction. Because each batch is deleted after insertion, the next
     * findPendingDumps call returns the next-oldest dumps without any offset.
     */
    @Transactional
    fun migrateDumps(batchSize: Int = 900) {
        // After this purge, every dump read below has an existing organization, and any license it
        // names belongs to that organization.
        deleteBadDumpRecords()

        // Loaded once per run. A dump whose licenseId is null or not in this map passes null to
        // withAppendedLabel.
        val licensesById = licenseLookup.findIdLicenseeProjections().associate { it.id to it.licensee }

        do {
            // The loop continues while a batch comes back full. With batchSize 900 and 2000
            // pending it moves 900, 900, then 200 and stops. With exactly 1800 the third read is
            // empty and the early return ends it.
            val dumps = findPendingDumps(batchSize).map { dump ->
                val licensee = dump.licenseId?.let(licensesById::get)
                dump.withAppendedLabel(licensee)
            }

            if (dumps.isEmpty()) return

            val dumpsByOrg = dumps.groupBy { it.orgId }
            // Labels are registered once per organization, covering all of that organization's
            // dumps in this batch.
            dumpsByOrg.forEach { (orgId, dumps) -> labelStore.addLabels(orgId, dumps.flatMap(OrgUsageDump::labels)) }

            logger.debug("Moving ${dumps.size} records from org_usage_dump to org_usage")

            // On a unique-key collision the incoming count is added to the stored one, so 3 stored
            // plus 2 incoming gives 5.
            val sql = """
                INSERT INTO org_usage (org_id, product, metric, protocol, context, ts, count, labels, labels_hash, enclosing_product_name,
                                       enclosing_product_version, source_ip, license_id, run_id, os_name, os_version, os_arch,
                                       java_version, java_vendor, executor)
                VALUES (:org, :product, :metric, :protocol, :context, :timestamp, :count, :labels, :labelsHash, :enclosingProductName,
                        :enclosingProductVersion, :sourceIP, :licenseId, :runId, :osName, :osVersion, :osArch,
                        :javaVersion, :javaVendor, :executor)
                ON DUPLICATE KEY UPDATE count = count + VALUES(count)
            """.trimIndent()

            jdbcTemplate.batchUpdate(sql, dumps.map { it.sqlParams() }.toTypedArray())

            logger.debug("Moving ${dumps.size} records to org_usage_dump")
            // Removes exactly the rows just copied, so a later batch cannot count them again.
            deleteDumps(dumps)
        } while (dumps.size >= batchSize)
    }

    /**
     * Returns at most batchSize dumps, oldest ts first. It accepts exactly the dumps that
     * deleteBadDumpRecords keeps.
     */
    fun findPendingDumps(batchSize: Int): List<OrgUsageDump> {
        return entityManager
            .createQuery(
                """
                SELECT d
                FROM OrgUsageDump d
                WHERE EXISTS (
                    SELECT 1
                    FROM Organization o
                    WHERE o.id = d.orgId
                )
                AND (
                    d.licenseId IS NULL
                    OR EXISTS (
                        SELECT 1
                        FROM License l
                        WHERE l.id = d.licenseId
                          AND l.organization.id = d.orgId
                    )
                )
                ORDER BY d.ts ASC
                """.trimIndent(),
                OrgUsageDump::class.java
            )
            .apply { maxResults = batchSize }
            .resultList
    }

    /**
     * The id list is expanded into the IN clause. It is never empty, because migrateDumps returns
     * before this on an empty batch.
     */
    private fun deleteDumps(dumps: Collection<OrgUsageDump>) {
        val dumpIds = dumps.map { it.id }
        jdbcTemplate.update("DELETE FROM org_usage_dump WHERE id IN (:ids)", mapOf("ids" to dumpIds))
    }

    /**
     * For each protocol, sums counts per organization, day, metric and labels hash. The LIKE
     * substring match counts a row whose protocol column contains several names once under each.
     * The sums cover all of org_usage, so stored values are replaced and reruns give the same
     * result.
     */
    @Transactional
    fun upsertDailyProtocolStats() {
        for (protocol in RalraroProtocol.ALL_PROTOCOLS) {
            val sql = """
                INSERT INTO org_usage_daily_stats (org_id, usage_date, metric, count, protocol, labels, labels_hash)
                SELECT
                    org_id,
                    DATE(ts) AS usage_date,
                    metric,
                    SUM(count) AS count,
                    '$protocol' AS protocol,
                    labels,
                    labels_hash
                FROM org_usage
                WHERE protocol like '%$protocol%'
                GROUP BY org_id, usage_date, metric, labels_hash
                ON DUPLICATE KEY UPDATE
                    count = VALUES(count)
                """.trimIndent()

            val rowsAffected = jdbcTemplate.update(sql, emptyMap<String, Any>())
            logger.debug("Upserted daily usage for protocol={} (rows affected={})", protocol, rowsAffected)
        }

    }

    @Transactional
    fun upsertDailyTotals() {
        // Recomputes each organization's total per day across all metrics and protocols,
        // overwriting earlier totals.
        val sql = """
            INSERT INTO org_usage_daily_counts (org_id, usage_date, total_count)
            SELECT
                org_id,
                DATE(ts) AS usage_date,
                SUM(count) AS total_count
            FROM org_usage
            GROUP BY org_id, usage_date
            ON DUPLICATE KEY UPDATE
                total_count = VALUES(total_count)
            """.trimIndent()

        val rowsAffected = jdbcTemplate.update(sql, emptyMap<String, Any>())
        logger.debug("Upserted daily totals for dashboard (rows affected=$rowsAffected)")
    }

    @Transactional
    fun upsertDailyCumulativeTotals() {
        // Same grouping as the per-protocol stats but without a protocol filter, overwriting
        // stored values.
        val sql = """
            INSERT INTO org_usage_daily_cumulative_total (org_id, usage_date, metric, cumulative_count, labels, labels_hash)
            SELECT
                org_id,
                DATE(ts) AS usage_date,
                metric,
                SUM(count) AS cumulative_count,
                labels,
                labels_hash
            FROM org_usage
            GROUP BY org_id, usage_date, metric, labels_hash
            ON DUPLICATE KEY UPDATE
                cumulative_count = VALUES(cumulative_count)
        """.trimIndent()

        val rowsAffected = jdbcTemplate.update(sql, emptyMap<String, Any>())
        logger.debug("Upserted daily cumulative totals (rows affected=$rowsAffected)")
    }

    @Transactional
    fun deleteBadDumpRecords() {
        // Deletes dumps whose organization is gone, or whose license id is set but matches no
        // license of that organization.
        val rowsAffected = jdbcTemplate.update(
            """
            DELETE d
            FROM org_usage_dump d
            WHERE
                NOT EXISTS (
                    SELECT 1
                    FROM organization o
                    WHERE o.id = d.org_id
                )
                OR (
                    d.license_id IS NOT NULL
                    AND NOT EXISTS (
                        SELECT 1
                        FROM license l
                        WHERE l.id = d.license_id
                          AND l.org_id = d.org_id
                    )
                )
            """.trimIndent(),
            emptyMap<String, Any>()
        )
        if(rowsAffected > 0) logger.debug("Deleted bad dump records (rows affected=$rowsAffected)")
    }
}
