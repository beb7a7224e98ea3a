/*
 * Boots the whole application on a random port and checks two start-up results. A request under
 * /dashboard/ must be answered with a page containing the product title, and the scheduled_tasks
 * table must hold rows for each of nine named tasks.
 */
package io.ralraro.insights.backend

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.jdbc.core.JdbcTemplate

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationStartTest(
    @Autowired private val restTemplate: TestRestTemplate,
    @Autowired private val jdbcTemplate: JdbcTemplate,
) {
    @Test
    fun `starts against MariaDB with every task registered and forwards dashboard paths to the index page`() {
        // An arbitrary sub-path is requested, so a 200 that carries the title shows dashboard
        // paths are served the index page.
        val response = restTemplate.getForEntity("/dashboard/anything", String::class.java)
        assertEquals(200, response.statusCode.value())
        assertTrue(response.body!!.contains("Ralraro Insights"))

        // DISTINCT collapses repeated rows per task, and containsAll lets the table hold other
        // tasks besides the nine listed.
        val tasks = jdbcTemplate.queryForList("SELECT DISTINCT task_name FROM scheduled_tasks", String::class.java).toSet()
        assertTrue(
            tasks.containsAll(
                setOf(
                    "audit-export-job", "breached-seat-count-usage-notifier-job", "breached-service-build-usage-notifier-job",
                    "build-processor-job", "data-cleanup-job", "legacy-service-build-usage-backfill-job",
                    "org-daily-stats-materialization-job", "org-data-usage-processor-job", "scim-membership-hydration-intent-processor-job",
                )
            ),
            "registered: $tasks",
        )
    }
}
