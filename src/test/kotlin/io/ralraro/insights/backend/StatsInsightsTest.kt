/*
 * Integration tests for org statistics and insight reads, all built on one org that is set up
 * once. Because the test instance is per class, the non-static @BeforeAll can create the org in a
 * field. It submits two builds: "orders", which tests GET /orders and carries a central-repo spec
 * listing GET and POST, and "web", which stubs POST /orders. It then runs the build processor and
 * the daily stats materialization tasks until their output for today exists. The tests read the
 * materialized stats, exports, drilldowns, caches, trends and service views derived from those two
 * builds. Only the cache test changes shared state, by adding and removing cache entries.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kagkarlsson.scheduler.Scheduler
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ConsumerOnlySpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ContractTestCoverageSpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderConsumerSpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.response.stats.ProviderOnlySpecSummariesResponse
import io.ralraro.insights.backend.internal.models.dtos.service.ServiceSnapshot
import io.ralraro.insights.backend.internal.models.enums.OrgDailyStatsDrilldownMetricName
import io.ralraro.insights.backend.internal.models.enums.SpecMode
import io.ralraro.insights.backend.obfuscated.BuildReportAuditService
import io.ralraro.insights.backend.obfuscated.CacheCleanupService
import io.ralraro.insights.backend.obfuscated.CacheEntryRepository
import io.ralraro.insights.backend.obfuscated.ContractsOverviewCache
import io.ralraro.insights.backend.obfuscated.ContractsOverviewService
import io.ralraro.insights.backend.obfuscated.ImpactMetricsService
import io.ralraro.insights.backend.obfuscated.InvalidRequestException
import io.ralraro.insights.backend.obfuscated.LatestOrgDataRequestResolver
import io.ralraro.insights.backend.obfuscated.OrgDailyStatsExportService
import io.ralraro.insights.backend.obfuscated.OrgDailyStatsRepository
import io.ralraro.insights.backend.obfuscated.OrgDailyStatsSnapshotRepository
import io.ralraro.insights.backend.obfuscated.OrgDataRequestResolver
import io.ralraro.insights.backend.obfuscated.OrganizationRepository
import io.ralraro.insights.backend.obfuscated.ServiceListingService
import io.ralraro.insights.backend.obfuscated.SpecSummaryDrilldownService
import io.ralraro.insights.backend.obfuscated.StatsAggregator
import io.ralraro.insights.backend.obfuscated.WeeklyTrendCalculator
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.core.MethodParameter
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.transaction.support.TransactionTemplate
import org.springframework.web.context.request.ServletWebRequest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

/** One org with a provider service that tests GET /orders and a consumer service that stubs POST /orders. */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StatsInsightsTest(
    @Autowired private val objectMapper: ObjectMapper,
    @Autowired private val scheduler: Scheduler,
    @Autowired private val transactionTemplate: TransactionTemplate,
    @Autowired private val organizationRepository: OrganizationRepository,
    @Autowired private val buildReportAuditService: BuildReportAuditService,
    @Autowired private val statsRepository: OrgDailyStatsRepository,
    @Autowired private val snapshotRepository: OrgDailyStatsSnapshotRepository,
    @Autowired private val drilldownService: SpecSummaryDrilldownService,
    @Autowired private val exportService: OrgDailyStatsExportService,
    @Autowired private val overviewService: ContractsOverviewService,
    @Autowired private val overviewCache: ContractsOverviewCache,
    @Autowired private val cacheEntryRepository: CacheEntryRepository,
    @Autowired private val cacheCleanupService: CacheCleanupService,
    @Autowired private val impactMetricsService: ImpactMetricsService,
    @Autowired private val serviceListingService: ServiceListingService,
    @Autowired private val statsAggregator: StatsAggregator,
) {
    private lateinit var org: Organization
    /**
     * Fixed when the instance is created. Every wait and assertion about today's data uses this
     * date.
     */
    private val today = LocalDate.now()

    /**
     * Builds a one-operation CTRF report for repo. section chooses whether the operation is
     * reported as test coverage or as stub usage, and centralRepo adds a central-repo spec that
     * lists both GET and POST /orders.
     */
    private fun report(repo: String, section: String, operation: String, centralRepo: Boolean) = objectMapper.readValue(
        """
        {"orgId":"${org.id}","repoId":"$repo","repo":"$repo","repoUrl":"https://git.example.com/acme/$repo","branchName":"main","ralraroConfigPath":"ralraro.yaml",
         ${if (centralRepo) """"ralraroCentralRepoReport":{"specifications":[{"specPath":"api/orders.yaml","specType":"OPENAPI",
            "operations":[{"path":"/orders","method":"GET","responseCode":200},{"path":"/orders","method":"POST","responseCode":201}]}]},""" else ""}
         "$section":{"specifications":[{"specPath":"api/orders.yaml","specType":"openapi","specRepoUrl":"https://git.example.com/acme/orders",
            "operationsCount":2,"operations":[$operation]}]},
         "publisher":{"name":"ci"}}
        """.trimIndent(), CtrfBuildReport::class.java
    )


    @BeforeAll
    fun ingestAndMaterialize() {
        org = organizationRepository.save(Organization(name = "org-${UUID.randomUUID()}"))
        // The provider build carries the central report and covers GET with count 3. A random UUID
        // is passed as the licence id.
        buildReportAuditService.auditBuildSubmission(
            report("orders", "ralraroCoverage", """{"path":"/orders","method":"GET","responseCode":200,"count":3,"coverageStatus":"covered"}""", true),
            UUID.randomUUID(), "10.0.0.1",
        )
        // The consumer build has no central report and records stub use of POST with count 2.
        buildReportAuditService.auditBuildSubmission(
            report("web", "ralraroStubUsage", """{"path":"/orders","method":"POST","responseCode":201,"count":2,"coverageStatus":"covered"}""", false),
            UUID.randomUUID(), "10.0.0.1",
        )
        // The processor is done once today's snapshot holds one service operation from each build.
        scheduler.runRecurringUntil("build-processor-job") { snapshotRepository.findServiceOperations(today, org.id, null).size == 2 }
        // Materialization is done once the org's latest stats row is dated today.
        scheduler.runRecurringUntil("org-daily-stats-materialization-job") { statsRepository.findLatestByOrg(org.id)?.date == today }
    }

    @Test
    fun `the snapshot task materializes the org's daily stats, export and cached overview from its processed builds`() {
        val stats = statsRepository.findLatestByOrg(org.id)!!
        // The central repo spec lists 2 operations. GET is tested and POST only stubbed, so each
        // split below counts 1, and none counts as both provider and consumer.
        assertEquals(2, stats.totalOperationsCountInCentralRepo)
        assertEquals(1, stats.testedOperationsCount)
        assertEquals(1, stats.providerOnlyOperationsCount)
        assertEquals(1, stats.consumerOnlyOperationsCount)
        assertEquals(0, stats.providerConsumerOperationsCount)

        // The latest export comes back as its date together with the CSV bytes.
        val (date, csv) = exportService.getLatestExportCsv(org.id)!!
        assertEquals(today, date)
        // Blank lines, such as a trailing newline, are dropped before counting.
        val lines = String(csv).lines().filter { it.isNotBlank() }
        assertEquals(3, lines.size, lines.joinToString("\n"))
        assertTrue(lines.any { "GET" in it && "orders" in it }, lines.joinToString("\n"))

        // Materialization is expected to have cached the overview already, so it is read without
        // computing.
        val overview = overviewCache.findCached(org.id)!!
        assertEquals(setOf("orders", "web"), overview.services.map { it.repoId }.toSet())
    }

    @Test
    fun `each drilldown metric lists the spec with its own count, and an org without stats gets an empty response`() {
        val specPath = "api/orders.yaml"
        val coverage = drilldownService.buildDrilldown(org.id, OrgDailyStatsDrilldownMetricName.CONTRACT_TEST_COVERAGE) as ContractTestCoverageSpecSummariesResponse
        assertEquals(1, coverage.specSummaries.single().specSummaries.single { it.specPath == specPath }.testedOps)
        // The mock usage metric reuses the coverage response type, listing "web" as the service
        // that uses the spec.
        val mocks = drilldownService.buildDrilldown(org.id, OrgDailyStatsDrilldownMetricName.MOCK_USAGE) as ContractTestCoverageSpecSummariesResponse
        assertEquals(listOf("web"), mocks.specSummaries.single().specSummaries.single().providers.map { it.name })
        val providerOnly = drilldownService.buildDrilldown(org.id, OrgDailyStatsDrilldownMetricName.PROVIDER_ONLY) as ProviderOnlySpecSummariesResponse
        assertEquals(listOf("orders"), providerOnly.repos.single().specs.single().providers.map { it.name })
        val consumerOnly = drilldownService.buildDrilldown(org.id, OrgDailyStatsDrilldownMetricName.CONSUMER_ONLY) as ConsumerOnlySpecSummariesResponse
        assertEquals(1, consumerOnly.specSummaries.single().specSummaries.single().consumerOnlyOps)
        val both = drilldownService.buildDrilldown(org.id, OrgDailyStatsDrilldownMetricName.PROVIDER_CONSUMER) as ProviderConsumerSpecSummariesResponse
        // No operation is both tested and stubbed, so the combined drilldown has no repos.
        assertTrue(both.repos.isEmpty())

        // An org without stats still gets a response of the requested type, dated LocalDate.MIN.
        val empty = drilldownService.buildDrilldown("no-such-org", OrgDailyStatsDrilldownMetricName.PROVIDER_ONLY) as ProviderOnlySpecSummariesResponse
        assertEquals(LocalDate.MIN, empty.date)
    }

    @Test
    fun `org data requests without org id, with a malformed date or with a reversed range are refused`() {
        // Index -1 refers to the return type of String.length in Spring's MethodParameter.
        val parameter = MethodParameter(String::class.java.getMethod("length"), -1)
        // Each pair becomes a query parameter on a mock servlet request.
        fun request(vararg params: Pair<String, String>) = ServletWebRequest(MockHttpServletRequest().apply { params.forEach { addParameter(it.first, it.second) } })

        // Both problems are reported at once: orgId is missing, and endDate is a date without a
        // time. The expected message joins the two with "; ".
        val latest = assertThrows<InvalidRequestException> { LatestOrgDataRequestResolver().resolveArgument(parameter, null, request("endDate" to "2025-01-07"), null) }
        assertEquals("Query parameter orgId is required; endDate should be in ISO 8601 format (e.g., 2025-01-07T10:06:16Z)", latest.message)
        val range = assertThrows<InvalidRequestException> {
            // A start after the end is refused even though both dates are well formed.
            OrgDataRequestResolver().resolveArgument(parameter, null, request("orgId" to org.id, "startDate" to "2025-05-01T00:00:00Z", "endDate" to "2025-01-01T00:00:00Z"), null)
        }
        assertEquals("endDate must be after startDate", range.message)
    }

    @Test
    fun `the contracts overview is recomputed when its cache entry is gone, and cleanup drops entries of other versions only`() {
        transactionTemplate.executeWithoutResult {
            // The key imitates an overview entry written under a different version prefix.
            cacheEntryRepository.upsert("0.0.0-old/contracts-overview/org/${org.id}/latest-snapshot", "{}", LocalDateTime.now(), LocalDateTime.now())
        }
        // Stale cleanup removes only entries of other versions, so the current overview key
        // checked next has to survive.
        transactionTemplate.executeWithoutResult { cacheCleanupService.deleteStaleCache() }
        assertNull(cacheEntryRepository.findByCacheKey("0.0.0-old/contracts-overview/org/${org.id}/latest-snapshot"))
        assertNotNull(cacheEntryRepository.findByCacheKey(overviewCache.cacheKey(org.id)))

        transactionTemplate.executeWithoutResult { cacheEntryRepository.deleteByKeyPrefix("no-key-has-this-prefix") }
        assertNull(overviewCache.findCached(org.id))
        // With no cached entry, getOrCompute rebuilds the overview from both services and stores
        // it, as the next assertion confirms.
        assertEquals(2, overviewService.getOrCompute(org.id).services.size)
        assertNotNull(overviewCache.findCached(org.id))
    }

    @Test
    fun `impact metrics count this week's new specifications and weekly trends classify provided operations`() {
        // A two-week window ending today. The last weekly bucket holds the one spec first seen
        // today.
        val metrics = impactMetricsService.buildWeeklyResponse(org.id, today.minusDays(13), today)
        assertEquals(1, metrics.weeklySpecificationsTotal.last().count)
        assertEquals(1, metrics.specificationsThisWeek)

        val central = snapshotRepository.findCentralRepoOperations(today, org.id, null)
        val service = snapshotRepository.findServiceOperations(today, org.id, null)
        // Tested operations are the provider-mode ones, and used stubs are consumer-mode ones with
        // a positive count. No zero-count stubs exist in these builds.
        val snapshot = ServiceSnapshot(
            serviceKey = "all",
            testedOperations = service.filter { it.specification.mode == SpecMode.PROVIDE },
            usedStubbedOperations = service.filter { it.specification.mode == SpecMode.CONSUME && it.count > 0 },
            zeroCountStubbedOperations = emptyList(),
        )
        // Week 1 has no snapshots and week 2 has one. Central operations are grouped into sets by
        // spec id so the calculator can classify each week's operations against them.
        val trend = WeeklyTrendCalculator(mapOf(1 to emptyList(), 2 to listOf(snapshot)), central.groupBy { it.specification.specId }.mapValues { it.value.toSet() }).buildTrend()
        // Only week 2 has data, giving 0 then 1 for tested and for used stubbed operations.
        assertEquals(listOf(0, 1), trend.testCoverage.map { it.testedOperationsCount })
        assertEquals(listOf(0, 1), trend.stubUsage.map { it.usedStubbedOperationsCount })
        val week = trend.consumerAndProvider.last()
        // In week 2, GET is provider only and POST consumer only, so the counts are 1, 1, 0 and a
        // total of 2.
        assertEquals(listOf(1, 1, 0, 2), listOf(week.providerOnlyCount, week.consumerOnlyCount, week.providerAndConsumerCount, week.totalCount))
    }

    @Test
    fun `service listing and the service graph show the provider's spec and each service's operations`() {
        val listing = serviceListingService.listServices(org.id, LocalDateTime.now(), null)
        assertTrue(listing.isNotEmpty())
        // The provider service "orders" is expected first, with its repo URL taken from the
        // report.
        assertEquals("https://git.example.com/acme/orders", listing.first().repoUrl)

        val graph = statsAggregator.buildServiceGraph(org.id, LocalDateTime.now(), null)
        val provider = graph.services.single { it.repoId == "orders" }
        assertEquals("api/orders.yaml", provider.providedSpecs.single().specPath)
        // The consumer's only OpenAPI operation is the stubbed POST.
        assertEquals("POST", graph.services.single { it.repoId == "web" }.openApiOperations.values.single().method)
        // The two builds raise no warnings.
        assertTrue(graph.warningSummaries.isEmpty())
    }
}
