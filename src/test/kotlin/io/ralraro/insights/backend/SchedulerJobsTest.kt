/*
 * Integration tests that run db-scheduler tasks inside a full Spring context and then check their
 * effects with plain SQL through JdbcTemplate. Each test seeds rows through the application's
 * repositories and services, then starts a job, either via AdminAsyncJobScheduler or by pulling a
 * recurring task's next run to now with runRecurringUntil. It polls until an effect it can see
 * appears, then asserts on table counts. The tests share one database and never delete what they
 * create, so most counts are scoped to a freshly created org, a fresh code, or a before/after
 * difference.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kagkarlsson.scheduler.Scheduler
import io.ralraro.insights.backend.internal.models.domain.OrgUsageDump
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import io.ralraro.insights.backend.obfuscated.AdminAsyncJobScheduler
import io.ralraro.insights.backend.obfuscated.BuildReportAuditService
import io.ralraro.insights.backend.obfuscated.LicenseApprovalService
import io.ralraro.insights.backend.obfuscated.LicenseService
import io.ralraro.insights.backend.obfuscated.OrgUsageDumpRepository
import io.ralraro.insights.backend.obfuscated.OrganizationInviteTokenRepository
import io.ralraro.insights.backend.obfuscated.OrganizationRepository
import io.ralraro.insights.backend.obfuscated.PasswordResetTokenRepository
import io.ralraro.insights.backend.obfuscated.ServiceBuildRepository
import io.ralraro.insights.backend.obfuscated.UserRepository
import io.ralraro.reporter.internal.dto.ctrf.CtrfBuildReport
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.JdbcTemplate
import java.time.LocalDateTime
import java.util.UUID

@SpringBootTest
class SchedulerJobsTest(
    @Autowired private val objectMapper: ObjectMapper,
    @Autowired private val jdbcTemplate: JdbcTemplate,
    @Autowired private val scheduler: Scheduler,
    @Autowired private val organizationRepository: OrganizationRepository,
    @Autowired private val userRepository: UserRepository,
    @Autowired private val adminAsyncJobScheduler: AdminAsyncJobScheduler,
    @Autowired private val inviteTokenRepository: OrganizationInviteTokenRepository,
    @Autowired private val passwordResetTokenRepository: PasswordResetTokenRepository,
    @Autowired private val licenseApprovalService: LicenseApprovalService,
    @Autowired private val licenseService: LicenseService,
    @Autowired private val buildReportAuditService: BuildReportAuditService,
    @Autowired private val serviceBuildRepository: ServiceBuildRepository,
    @Autowired private val usageDumpRepository: OrgUsageDumpRepository,
) {
    /**
     * The random UUID keeps this org apart from rows left by other tests or earlier runs against
     * the same database.
     */
    private fun newOrg() = organizationRepository.save(Organization(name = "org-${UUID.randomUUID()}"))

    /**
     * A random local part gives each test user an e-mail that no earlier row can already hold.
     */
    private fun newUser() = userRepository.save(User(email = "${UUID.randomUUID()}@example.com"))


    /**
     * COUNT and COALESCE queries always return one non-null row, so the !! only turns an
     * unexpected null into an immediate failure.
     */
    private fun count(sql: String, vararg args: Any): Long = jdbcTemplate.queryForObject(sql, Long::class.java, *args)!!

    @Test
    fun `a scheduled admin job runs the demo org backfill, which seeds users and licences through the licence flow`() {
        // The assertions below read this org's rows, so it is looked up by its fixed name first
        // and created only when absent.
        val demoOrg = organizationRepository.findByName("Demo Org") ?: organizationRepository.save(Organization(name = "Demo Org"))
        // outbound_email keeps mails from earlier runs, so the success count is taken first and
        // later compared as a difference.
        val mailsBefore = count("SELECT COUNT(*) FROM outbound_email WHERE subject = 'Demo Org Backfill SUCCEEDED'")

        // The job runs asynchronously, and the test learns that it finished only from the result
        // mail it sends.
        adminAsyncJobScheduler.scheduleJob(AdminJobType.DEMO_ORG_USER_BACKFILL, "admin@example.com")
        // The job gets up to two minutes, checked once a second.
        val deadline = System.currentTimeMillis() + 120_000
        // Either a SUCCEEDED or a FAILED mail ends the wait, so a failing job stops the loop early
        // instead of using up the whole deadline.
        while (count("SELECT COUNT(*) FROM outbound_email WHERE subject IN ('Demo Org Backfill SUCCEEDED', 'Demo Org Backfill FAILED')") <= mailsBefore &&
            System.currentTimeMillis() < deadline) Thread.sleep(1000)

        // Exactly one new success mail is expected. A run that ends with a FAILED mail leaves this
        // count at mailsBefore and fails here.
        assertEquals(mailsBefore + 1, count("SELECT COUNT(*) FROM outbound_email WHERE subject = 'Demo Org Backfill SUCCEEDED'"))
        assertEquals(3L, count("SELECT COUNT(*) FROM org_membership WHERE org_id = ?", demoOrg.id))
        assertTrue(count("SELECT COUNT(*) FROM license WHERE org_id = ? AND user_type = 'SERVICE_ACCOUNT'", demoOrg.id) > 0)
        // Usage rows may still sit in org_usage_dump or may already have been moved into org_usage
        // by the usage processor, so the two tables are summed.
        assertTrue(count("SELECT COUNT(*) FROM org_usage_dump WHERE org_id = ?", demoOrg.id) + count("SELECT COUNT(*) FROM org_usage WHERE org_id = ?", demoOrg.id) > 0)
    }

    @Test
    fun `the data cleanup task removes expired invites, reset tokens and unused licence codes and keeps valid ones`() {
        val org = newOrg()
        val user = newUser()
        // This invite expired a day ago and is expected to be deleted.
        val expiredInvite = inviteTokenRepository.save(OrganizationInviteToken(organization = org, user = user, expiresAt = DateTime.now().minusDays(1)))
        // No expiresAt is given, so the entity's default applies, and the test expects that invite
        // to survive cleanup.
        val validInvite = inviteTokenRepository.save(OrganizationInviteToken(organization = org, user = user))
        val expiredReset = passwordResetTokenRepository.save(PasswordResetToken(user = user, expiresAt = DateTime.now().minusMinutes(1)))
        // take(12) keeps "s-" plus the first 10 UUID characters.
        val staleCode = "s-${UUID.randomUUID()}".take(12)
        // The last argument is an hour in the past, which the test expects to make the code stale
        // for cleanup.
        licenseApprovalService.createLicenseRequest(user, org.id, staleCode, emptyList(), DateTime.now().minusHours(1))

        // The loop stops as soon as the expired invite is gone. The token and code assertions that
        // follow assume the same cleanup run handled them as well.
        scheduler.runRecurringUntil("data-cleanup-job") { !inviteTokenRepository.existsById(expiredInvite.token) }
        assertFalse(inviteTokenRepository.existsById(expiredInvite.token))
        assertTrue(inviteTokenRepository.existsById(validInvite.token))
        assertFalse(passwordResetTokenRepository.existsById(expiredReset.token))
        assertEquals(0L, count("SELECT COUNT(*) FROM license_code WHERE code = ?", staleCode))
    }

    @Test
    fun `legacy builds are backfilled into usage dumps, and the usage task normalizes and migrates dumps into org usage`() {
        val org = newOrg()
        // The report holds one covered GET /orders operation with count 3, under a fresh org id.
        val report = objectMapper.readValue(
            """
            {"orgId":"${org.id}","repoId":"orders","repo":"orders","repoUrl":"https://git.example.com/acme/orders","branchName":"main","ralraroConfigPath":"ralraro.yaml",
             "ralraroCoverage":{"specifications":[{"specPath":"api/orders.yaml","specType":"openapi","specRepoUrl":"https://git.example.com/acme/orders",
                "operationsCount":1,"operations":[{"path":"/orders","method":"GET","responseCode":200,"count":3,"coverageStatus":"covered"}]}]},
             "publisher":{"name":"ci"}}
            """.trimIndent(), CtrfBuildReport::class.java
        )
        // A service-account licence is created so its id can serve as the submitter of the build.
        val license = licenseService.createServiceAccountLicense(org.id, newUser(), "svc-ci", emptyList(), DateTime.now())
        // The !! fails the test if the audit did not create a service build.
        val buildId = buildReportAuditService.auditBuildSubmission(report, license.id, "10.0.0.1").serviceBuild!!.id
        // The legacy backfill below needs a build that has already been processed, so the test
        // waits for COMPLETED first.
        scheduler.runRecurringUntil("build-processor-job") { serviceBuildRepository.findById(buildId).get().processingStatus == ProcessingStatus.COMPLETED }
        // The format is switched straight in SQL so the legacy backfill task treats this build as
        // one of its inputs.
        jdbcTemplate.update("UPDATE service_build SET report_format = 'LEGACY' WHERE id = ?", buildId)

        // The backfill records one row per build it handled. Waiting for that row is the only
        // signal that it is done.
        scheduler.runRecurringUntil("legacy-service-build-usage-backfill-job") { count("SELECT COUNT(*) FROM legacy_service_build_usage_backfill WHERE service_build_id = ?", buildId) > 0 }
        assertEquals("COMPLETED", jdbcTemplate.queryForObject("SELECT status FROM legacy_service_build_usage_backfill WHERE service_build_id = ?", String::class.java, buildId))

        val now = LocalDateTime.now()
        // The dumps are: "stub" with count 2, "bogus" with the default count, "mock" with a
        // product name and gRPC, and "test" twice, with HTTP 7 and Kafka 3.
        usageDumpRepository.saveAll(listOf(
            OrgUsageDump(orgId = org.id, name = "stub", productName = null, eventTs = now, count = 2),
            OrgUsageDump(orgId = org.id, name = "bogus", productName = null, eventTs = now),
            OrgUsageDump(orgId = org.id, name = "mock", productName = "Ralraro Open Source", eventTs = now, ralraroProtocol = "gRPC"),
            OrgUsageDump(orgId = org.id, name = "test", productName = null, eventTs = now, count = 7, ralraroProtocol = "HTTP"),
            OrgUsageDump(orgId = org.id, name = "test", productName = null, eventTs = now, count = 3, ralraroProtocol = "Kafka"),
        ))
        // The daily stats are written after the dumps are migrated, in the same run.
        scheduler.runRecurringUntil("org-data-usage-processor-job") { count("SELECT COUNT(*) FROM org_usage_daily_stats WHERE org_id = ? AND metric = 'test'", org.id) == 2L }
        // 13 is 7 (HTTP) + 3 (Kafka) from the dumps above, plus 3, which matches the count of the
        // backfilled build's covered operation.
        assertEquals(13L, count("SELECT COALESCE(SUM(count), 0) FROM org_usage WHERE org_id = ? AND metric = 'test'", org.id))
        // Only the two protocol-tagged "test" dumps are expected under the labels hash of an empty
        // label set. Each row maps protocol to count, and count is widened through Number because
        // the JDBC type may vary.
        assertEquals(mapOf("HTTP" to 7L, "Kafka" to 3L), jdbcTemplate.queryForList(
            "SELECT protocol, count FROM org_usage_daily_stats WHERE org_id = ? AND metric = 'test' AND labels_hash = ?", org.id, OrgUsageDump.computeLabelsHash(sortedSetOf())
        ).associate { it["protocol"] to (it["count"] as Number).toLong() })
        // 2 matches the count of the "stub" dump, so the test expects "stub" to be normalized into
        // the "mock" metric.
        assertEquals(2L, count("SELECT COALESCE(SUM(count), 0) FROM org_usage WHERE org_id = ? AND metric = 'mock'", org.id))
        // An unrecognized name like "bogus" is expected to produce no org_usage row at all.
        assertEquals(0L, count("SELECT COUNT(*) FROM org_usage WHERE org_id = ? AND metric = 'bogus'", org.id))

    }
}
