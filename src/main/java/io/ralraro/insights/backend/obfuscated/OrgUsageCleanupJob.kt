/*
 * Runs a recurring job that cleans the raw usage rows in org_usage_dump and then hands off to
 * usageProcessor. Each run goes through runUsageJob in a fixed order. First, open source rows
 * tagged gRPC are deleted and reported by email. Next, metric aliases become lowercase
 * RalraroFeature names and unknown metrics are deleted. Then protocol and product columns are
 * filled in. Later steps rely on the values that earlier steps write.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import io.ralraro.license.core.RalraroFeature
import jakarta.transaction.Transactional
import java.time.Duration
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate
import org.springframework.stereotype.Component

@Component
class OrgUsageCleanupJob(
    private val usageProcessor: UsageMigrator,
    private val notifier: OutboundEmailService,

    @Value("\${insights.jobs.org-data-usage-processor-job.interval:PT10M}")
    private val interval: String = "PT10M",

    @Value("\${insights.jobs.org-data-usage-processor-job.batch-size:900}")
    private val batchSize: Int = 900,

    private val jdbcTemplate: NamedParameterJdbcTemplate
) {
    private val logger = LoggerFactory.getLogger(javaClass)
    private val notificationRecipient = "usage-alerts@mail.example"

    @Bean
    fun processOrgUsageDumpTask(): RecurringTask<Void> {
        // A fixed-delay schedule starts each run one interval after the previous run ends, so runs
        // do not overlap. Duration.parse throws if interval is not a valid ISO-8601 duration such
        // as PT10M.
        return Tasks.recurring(
            "org-data-usage-processor-job",
            Schedules.fixedDelay(
                Duration.parse(interval)
            )
        ).execute(::runUsageJob)
    }

    @Transactional
    private fun flagInvalidGrpcRows() {
        // Any exception from the select, the delete or the email queueing is logged and swallowed
        // here, so a failure in this step never stops the steps that follow in runUsageJob.
        try {
            val invalidRows = fetchInvalidRows()
            if (invalidRows.isEmpty()) return

            // Deletes by the id values of the fetched rows, so the select * result must include an
            // id column. The empty-list return above keeps this IN list from ever being empty.
            val deleted = jdbcTemplate.update("DELETE FROM org_usage_dump WHERE id IN (:ids)", mapOf("ids" to invalidRows.map { it["id"] }))
            logger.warn("Dropped {} invalid OSS+gRPC rows from org_usage_dump", deleted)

            val body = buildString {
                appendLine("Dropped invalid OSS+gRPC usage rows from org_usage_dump.")
                appendLine("Dropped count: $deleted")
                appendLine("Timestamp: ${Instant.now()}")
                appendLine()
                appendLine("Rows:")
                // Each dropped row becomes one line of column=value pairs, e.g. id=7,
                // protocol=gRPC, ...
                invalidRows.forEach { row -> appendLine(row.entries.joinToString(", ") { "${it.key}=${it.value}" }) }
            }

            notifier.queueEmail(notificationRecipient, "Insights dropped invalid OSS+gRPC usage rows ($deleted)", body)
        } catch (e: Exception) {
            logger.error("Failed to flag invalid OSS+gRPC usage rows", e)
        }
    }

    private fun fetchInvalidRows(): List<Map<String, Any>> {
        // Both sides are lowercased after null is turned into an empty string, so gRPC and GRPC
        // both match and null columns never do. A row qualifies if either product or
        // enclosing_product_name is the open source product. This runs before normalizeProtocols,
        // so rows that only get gRPC there are caught on a later run.
        val sql = """
            select *
            from org_usage_dump
            where lower(coalesce(protocol, '')) = 'grpc'
                and (
                    lower(coalesce(product, '')) = 'ralraro open source'
                    or lower(coalesce(enclosing_product_name, '')) = 'ralraro open source'
                )
            order by ts asc
        """.trimIndent()

        return jdbcTemplate.queryForList(sql, emptyMap<String, Any>())
    }

    @Transactional
    fun normalizeMetrics() {
        // Each alias list is rewritten to one lowercased feature name. For example, a row with
        // metric stub becomes mock, and one with tests_run becomes test.
        applyNormalization(MetricNormalization("EXAMPLES_VALIDATED".lowercase(), listOf("example_validation", "example", "examples")))
        applyNormalization(MetricNormalization("MOCK".lowercase(), listOf("mock_requests_served", "stub_request_served", "stub")))
        applyNormalization(MetricNormalization("PROXY_RECORD".lowercase(), listOf("proxy")))
        applyNormalization(MetricNormalization("TEST".lowercase(), listOf("test_executed", "tests_run")))
        applyNormalization(MetricNormalization("VIRTUAL_SERVICE_REQUESTS_SERVED".lowercase(), listOf("virtual_service")))
        applyNormalization(MetricNormalization("EXAMPLES_IMPORTED_FROM_POSTMAN".lowercase(), listOf("import_from_postman")))

        // This delete must come after the rewrites above; otherwise aliases such as stub would be
        // removed instead of renamed. Under SQL NOT IN semantics, rows with a null metric are not
        // deleted.
        val validMetrics: List<String> = RalraroFeature.entries.map { it.name.lowercase() }
        val deletePreviousDataSql = "DELETE from org_usage_dump where metric not in (:validMetrics)"
        jdbcTemplate.update(deletePreviousDataSql, mapOf("validMetrics" to validMetrics))
    }

    @Transactional
    fun normalizeProtocols() {

        // Order matters. The first statement turns empty and null protocols into unknown, and the
        // later statements that match only protocol = 'unknown' depend on it. The Studio and open
        // source rules set HTTP before the generic HTTP rule runs. Comparisons here are exact,
        // unlike the lowercased checks in fetchInvalidRows.
        val querySet = listOf(
            """
                update org_usage_dump 
                set protocol = 'unknown' 
                where protocol = '' or protocol is null
            """.trimIndent(),

            """
                update org_usage_dump
                set enclosing_product_name = 'Ralraro Studio',
                    product                = 'Ralraro Studio',
                    protocol               = 'HTTP'
                where enclosing_product_name is null
                  and protocol = 'unknown'
                  and (product  = 'unknown' or product is null or product  = '')
                  and labels like '%studio%'
                """.trimIndent(),


            """
                update org_usage_dump
                set enclosing_product_name = 'Ralraro Open Source',
                    product                = 'Ralraro Open Source',
                    protocol               = 'HTTP'
                where enclosing_product_name is null
                  and protocol = 'unknown'
                  and (product  = 'unknown' or product is null or product  = '')
                  and labels like '%<oss@vendor.example>%'
                """.trimIndent(),

            """
                update org_usage_dump 
                set protocol = 'gRPC' 
                where (protocol = '' or protocol = 'unknown' or protocol is null) 
                    and enclosing_product_name = 'Ralraro gRPC'
            """.trimIndent(),

            """
                update org_usage_dump
                set protocol = 'HTTP' 
                where (protocol = '' or protocol = 'unknown' or protocol is null)
                    and enclosing_product_name in ('Ralraro Studio', 'Ralraro Open Source', 'Ralraro OpenAPI')
            """.trimIndent(),

            """
                update org_usage_dump
                set protocol = 'Kafka'
                where protocol = 'unknown'
                    and enclosing_product_name IN ('Ralraro Kafka', 'Ralraro AsyncAPI')
            """.trimIndent(),

            """
                update org_usage_dump
                set enclosing_product_name = 'Ralraro AsyncAPI',
                    protocol               = 'Kafka',
                    product                = 'Ralraro AsyncAPI'
                where (enclosing_product_name is null or enclosing_product_name = 'unknown')
                  and protocol = 'unknown'
                  and (product  = 'unknown' or product  is null or product = '')
                  and org_id = '8f9b3afb-c164-41c8-842d-95cdada5f667' 
            """.trimIndent()
        )

        // Statements run one by one. Because executeUpdate rethrows, a failing statement skips the
        // rest of the list and the error leaves runUsageJob.
        querySet.forEach(::executeUpdate)
    }

    private fun executeUpdate(sql: String) {
        try {
            jdbcTemplate.update(sql, emptyMap<String, Any>())
        } catch (e: Exception) {
            logger.error("Error executing query: $sql", e)
            throw e
        }
    }

    private fun applyNormalization(normalization: MetricNormalization) {
        val sql = """
            UPDATE 
                org_usage_dump
            SET 
                metric = :target
            WHERE 
               metric in (:sourceMetrics)
            """.trimIndent()

        jdbcTemplate.update(sql, mapOf("target" to normalization.target, "sourceMetrics" to normalization.sources))
    }

    /**
     * usageProcessor is called only after invalid rows are dropped and metric and protocol values
     * are rewritten. An error thrown from normalizeMetrics, normalizeProtocols or usageProcessor
     * ends the run at that step.
     */
    private fun runUsageJob(
        @Suppress("UNUSED_PARAMETER")
        taskInstance: TaskInstance<Void>,

        @Suppress("UNUSED_PARAMETER")
        executionContext: ExecutionContext
    ) {
        flagInvalidGrpcRows()

        normalizeMetrics()

        normalizeProtocols()

        usageProcessor.migrateDumps(batchSize)
        usageProcessor.upsertDailyProtocolStats()
        usageProcessor.upsertDailyTotals()
        usageProcessor.upsertDailyCumulativeTotals()
    }

    private data class MetricNormalization(
        val target: String,
        val sources: List<String>
    )
}
