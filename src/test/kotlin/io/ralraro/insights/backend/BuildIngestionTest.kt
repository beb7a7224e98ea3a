/*
 * Drives build reports through submission, the scheduled build processor and the read services,
 * checking stored status, audit rows and derived data. Reports are parsed from JSON text into
 * CtrfBuildReport or CtrfBccBuildReport with ObjectMapper, so each test changes only the fields it
 * needs. Submission stores builds as PENDING; the tests then run build-processor-job until the
 * builds they watch leave that state, and only then read services, specifications, history and
 * counts. Every test creates its own organization, so audit counts and queries filtered by org id
 * see only that test's rows.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kagkarlsson.scheduler.Scheduler
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import io.ralraro.insights.backend.internal.models.dtos.request.DeleteBuildRequest
import io.ralraro.insights.backend.obfuscated.BccBuildDetailsService
import io.ralraro.insights.backend.obfuscated.BccBuildReportService
import io.ralraro.insights.backend.obfuscated.BccBuildRepository
import io.ralraro.insights.backend.obfuscated.BuildReportAuditService
import io.ralraro.insights.backend.obfuscated.BuildReportService
import io.ralraro.insights.backend.obfuscated.BuildTestDataService
import io.ralraro.insights.backend.obfuscated.CentralRepoBuildRepository
import io.ralraro.insights.backend.obfuscated.InvalidRequestException
import io.ralraro.insights.backend.obfuscated.OrganizationRepository
import io.ralraro.insights.backend.obfuscated.ServiceBuildInsightsService
import io.ralraro.insights.backend.obfuscated.ServiceBuildNotFoundException
import io.ralraro.insights.backend.obfuscated.ServiceBuildRepository
import io.ralraro.insights.backend.obfuscated.ServiceKeyBuilder
import io.ralraro.insights.backend.obfuscated.ServiceRepository
import io.ralraro.reporter.internal.dto.ctrf.CtrfBccBuildReport
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.JdbcTemplate
import java.time.LocalDateTime
import java.util.UUID

@SpringBootTest
class BuildIngestionTest(
    @Autowired private val objectMapper: ObjectMapper,
    @Autowired private val jdbcTemplate: JdbcTemplate,
    @Autowired private val scheduler: Scheduler,
    @Autowired private val organizationRepository: OrganizationRepository,
    @Autowired private val buildReportAuditService: BuildReportAuditService,
    @Autowired private val buildReportService: BuildReportService,
    @Autowired private val bccBuildReportService: BccBuildReportService,
    @Autowired private val bccBuildDetailsService: BccBuildDetailsService,
    @Autowired private val insightsService: ServiceBuildInsightsService,
    @Autowired private val serviceBuildRepository: ServiceBuildRepository,
    @Autowired private val centralRepoBuildRepository: CentralRepoBuildRepository,
    @Autowired private val bccBuildRepository: BccBuildRepository,
    @Autowired private val serviceRepository: ServiceRepository,
    @Autowired private val buildTestDataService: BuildTestDataService,
) {
    /**
     * Used both as the repository inside the backward-compatibility report and when rebuilding the
     * expected spec id, so the two must stay equal.
     */
    private val specRepo = "https://git.example.com/acme/specs"

    /**
     * minCoverageThreshold 50 equals the report's absoluteCoverage of 50, which the first test
     * expects to be listed as success.
     */
    private fun newOrg() = organizationRepository.save(Organization(name = "org-${UUID.randomUUID()}", minCoverageThreshold = 50))

    /**
     * The defaults give a valid report: the central repo part lists GET and POST /orders while
     * coverage covers only GET, for 50 absolute coverage over two operations. A null configPath
     * makes let return null, and the template writes that as the JSON literal null, so the field
     * is sent as null rather than left out.
     */
    private fun report(orgId: String, configPath: String? = "ralraro.yaml", repo: String = "orders", specPath: String = "api/orders.yaml") = objectMapper.readValue(
        """
        {"orgId":"$orgId","repoId":"$repo","repo":"$repo","repoUrl":"https://git.example.com/acme/$repo.git","branchName":"main",
         "ralraroConfigPath":${configPath?.let { "\"$it\"" }},
         "ralraroCentralRepoReport":{"specifications":[{"specPath":"./$specPath","specType":"OPENAPI",
            "operations":[{"path":"/orders","method":"GET","responseCode":200},{"path":"/orders","method":"POST","responseCode":201}]}]},
         "ralraroCoverage":{"specifications":[{"specPath":"$specPath","specType":"openapi","specRepoUrl":"https://git.example.com/acme/$repo",
            "absoluteCoverage":50,"operationsCount":2,
            "operations":[{"path":"/orders","method":"GET","responseCode":200,"count":3,"coverageStatus":"covered"}]}]},
         "publisher":{"name":"ci"}}
        """.trimIndent(), CtrfBuildReport::class.java
    )


    /**
     * Counts audit rows of one event type, given by its stored name, for one org.
     */
    private fun auditCount(orgId: String, type: String) =
        jdbcTemplate.queryForObject("SELECT COUNT(*) FROM audit_event WHERE org_id = ? AND event_type = ?", Int::class.java, orgId, type)

    @Test
    fun `a submitted report is stored pending and audited, the build processor derives its service and central repo, and builds are listed`() {
        val org = newOrg()
        // One submission writes both a service build and a central repo build, each audited under
        // its own event type.
        val saved = buildReportAuditService.auditBuildSubmission(report(org.id), UUID.randomUUID(), "10.0.0.1")
        val serviceBuild = saved.serviceBuild!!
        assertEquals(ProcessingStatus.PENDING, serviceBuild.processingStatus)
        assertEquals(1, auditCount(org.id, "BUILD_SUBMITTED_SERVICE"))
        assertEquals(1, auditCount(org.id, "BUILD_SUBMITTED_CENTRAL_REPO"))

        // Processing happens only in the job, so the test waits until both builds read as
        // COMPLETED before checking what the job derived.
        scheduler.runRecurringUntil("build-processor-job") {
            serviceBuildRepository.findById(serviceBuild.id).get().processingStatus == ProcessingStatus.COMPLETED &&
                centralRepoBuildRepository.findById(saved.centralRepoBuild!!.id).get().processingStatus == ProcessingStatus.COMPLETED
        }
        val service = serviceRepository.findServiceByBuildId(serviceBuild.id)!!
        // The expected id is built from specRepoUrl joined to specPath, not from the central repo
        // entry's path with its ./ prefix.
        val specId = ServiceKeyBuilder.buildKey("https://git.example.com/acme/orders/api/orders.yaml")
        assertEquals(specId, service.specifications.single().specId)
        // Build test data is read by the build's id and only for the org that owns the build.
        assertEquals(specId, buildTestDataService.getBuildTestData(serviceBuild.id, org.id, specId).specification!!.specId)
        assertThrows<ServiceBuildNotFoundException> { buildTestDataService.getBuildTestData(serviceBuild.id, newOrg().id, specId) }
        // Joins operation to specification to central repo to count POST operations for this org;
        // the report holds exactly one.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM central_repo_specification_operation o JOIN central_repo_specification s ON s.id = o.central_repo_specification_id JOIN central_repo c ON c.id = s.central_repo_id WHERE c.org_id = ? AND o.method = 'POST'", Int::class.java, org.id))

        // Filtered by repo URL, org, mode, spec id and branch, all matching the values in the
        // submitted report.
        val builds = insightsService.listBuilds("https://git.example.com/acme/orders", org.id, mode = "provide", specId = specId, branch = "main")
        assertEquals(50, builds.builds.single().absoluteCoverage)
        assertEquals("success", builds.builds.single().status)
        val counts = buildReportService.getDailyBuildCounts(org.id, LocalDateTime.now().minusDays(1), LocalDateTime.now().plusDays(1))
        // The window from one day back to one day ahead holds this test's single build for the
        // org.
        assertEquals(1L, counts.serviceBuildCounts.single().count)
    }

    @Test
    fun `an invalid report is refused, and a build without config path or with rows that cannot be stored fails processing`() {
        val org = newOrg()
        // An empty repo name is refused at submission with InvalidRequestException, before any
        // processing.
        assertThrows<InvalidRequestException> { buildReportAuditService.auditBuildSubmission(report(org.id, repo = ""), UUID.randomUUID(), "10.0.0.1") }
        // A null config path is accepted at submission and fails only later, in the job.
        val saved = buildReportAuditService.auditBuildSubmission(report(org.id, configPath = null), UUID.randomUUID(), "10.0.0.1")
        // A spec path longer than its column fails the row save; the failed status must still be stored.
        val tooLong = buildReportAuditService.auditBuildSubmission(report(org.id, specPath = "api/${"v".repeat(300)}/orders.yaml"), UUID.randomUUID(), "10.0.0.1")
        // The wait ends once none of the three watched builds is still PENDING, since FAILED is
        // the expected end state here.
        scheduler.runRecurringUntil("build-processor-job") {
            listOf(saved, tooLong).all { serviceBuildRepository.findById(it.serviceBuild!!.id).get().processingStatus != ProcessingStatus.PENDING } &&
                centralRepoBuildRepository.findById(tooLong.centralRepoBuild!!.id).get().processingStatus != ProcessingStatus.PENDING
        }
        assertEquals(ProcessingStatus.FAILED, serviceBuildRepository.findById(saved.serviceBuild!!.id).get().processingStatus)
        assertEquals(ProcessingStatus.FAILED, serviceBuildRepository.findById(tooLong.serviceBuild!!.id).get().processingStatus)
        assertEquals(ProcessingStatus.FAILED, centralRepoBuildRepository.findById(tooLong.centralRepoBuild!!.id).get().processingStatus)
    }

    @Test
    fun `a backward-compatibility report is processed into per-spec results with history and recent branches, and one whose rows cannot be stored fails`() {
        val org = newOrg()
        fun report(specPath: String) = objectMapper.readValue(
            """
            {"orgId":"${org.id}","repoId":"orders","repo":"orders","repoUrl":"https://git.example.com/acme/orders","branchName":"feature-x",
             "ralraroBccReport":{"results":{"summary":{"tests":2,"extra":{"executionDetails":[{"specification":"$specPath","repository":"$specRepo","specType":"OPENAPI"}]}},
               "tests":[{"name":"GET /orders","status":"passed","suite":"$specPath"},{"name":"POST /orders","status":"failed","suite":"$specPath"}]}}}
            """.trimIndent(), CtrfBccBuildReport::class.java
        )
        // Submitted first, with a spec path of over 300 characters so that its rows cannot be
        // stored.
        val tooLong = bccBuildReportService.submitBccBuildReport(report("api/${"v".repeat(300)}/orders.yaml"), "1", UUID.randomUUID())
        val build = bccBuildReportService.submitBccBuildReport(report("api/orders.yaml"), "1", UUID.randomUUID())
        // Both submissions are audited, including the one whose processing later fails.
        assertEquals(2, auditCount(org.id, "BUILD_SUBMITTED_BACKWARD_COMPATIBILITY_CHECK"))
        // Only the valid build is waited for; the over-long one, submitted earlier, is expected to
        // be FAILED by the time it completes.
        scheduler.runRecurringUntil("build-processor-job") { bccBuildRepository.findById(build.id).get().processingStatus == ProcessingStatus.COMPLETED }
        assertEquals(ProcessingStatus.FAILED, bccBuildRepository.findById(tooLong.id).get().processingStatus)

        // The spec id here comes from the report's repository URL plus the spec path named in
        // executionDetails.
        val specId = ServiceKeyBuilder.buildKey("$specRepo/api/orders.yaml")
        val history = bccBuildDetailsService.getReportHistory(org.id, specId, null)
        // One passed and one failed test give status partial, and the failed one counts as the
        // single breaking change.
        assertEquals("partial", history.reports.single().status)
        assertEquals(1, history.reports.single().breakingChanges)
        // The report's branch feature-x is the only recent branch for that spec.
        assertEquals(listOf("feature-x"), bccBuildDetailsService.getRecentBranches(org.id, specId).branchNames)
    }

    @Test
    fun `deleting a build removes it with its derived rows and audits it, and a blank reason is refused`() {
        val org = newOrg()
        val saved = buildReportAuditService.auditBuildSubmission(report(org.id), UUID.randomUUID(), "10.0.0.1")
        val buildId = saved.serviceBuild!!.id
        // The build must be processed first so that derived rows such as its service exist for the
        // delete to remove.
        scheduler.runRecurringUntil("build-processor-job") { serviceBuildRepository.findById(buildId).get().processingStatus == ProcessingStatus.COMPLETED }
        // A reason made only of whitespace fails validation before any delete call.
        assertThrows<InvalidRequestException> { DeleteBuildRequest(" ").validate() }

        // A super admin built directly with an empty list, not loaded from a stored user.
        val admin = InsightsUserDetails("u", "admin@example.com", null, mutableListOf(), isSuperAdmin = true, ssoEnabled = false)
        insightsService.deleteServiceBuild(buildId, org.id, "wrong data", admin)
        // After the delete neither the derived service nor the build row remains, and one deletion
        // event is audited.
        assertNull(serviceRepository.findServiceByBuildId(buildId))
        assertEquals(false, serviceBuildRepository.findById(buildId).isPresent)
        assertEquals(1, auditCount(org.id, "BUILD_DELETED_SERVICE"))
    }
}
