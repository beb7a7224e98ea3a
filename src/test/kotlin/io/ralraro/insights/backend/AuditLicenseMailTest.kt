/*
 * Runs against the full application context and checks audit logging, audit export, licence
 * approval and resolution, licence-limit alert mail and outbound e-mail delivery. Each test makes
 * its own organization and users with random UUID names, so tests share the database without
 * colliding and most checks are scoped by org id or recipient. Results are read either through the
 * services and repositories under test or straight from tables with JdbcTemplate. The mail test
 * starts a local SMTP server and waits for the queued e-mail to be delivered to it by a task
 * running apart from the test thread.
 */
package io.ralraro.insights.backend

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import io.ralraro.insights.backend.internal.models.domain.OrgAuditConfig
import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import io.ralraro.insights.backend.obfuscated.AuditEventRepository
import io.ralraro.insights.backend.obfuscated.AuditExportService
import io.ralraro.insights.backend.obfuscated.AuditService
import io.ralraro.insights.backend.obfuscated.BreachedSeatCountNotifierJob
import io.ralraro.insights.backend.obfuscated.BreachedServiceBuildNotifierJob
import io.ralraro.insights.backend.obfuscated.InvalidTokenException
import io.ralraro.insights.backend.obfuscated.LicenseApprovalService
import io.ralraro.insights.backend.obfuscated.LicenseKeyResolver
import io.ralraro.insights.backend.obfuscated.LicenseService
import io.ralraro.insights.backend.obfuscated.OrgAuditConfigRepository
import io.ralraro.insights.backend.obfuscated.OrgLicenseConfigRepository
import io.ralraro.insights.backend.obfuscated.OrganizationRepository
import io.ralraro.insights.backend.obfuscated.OrganizationService
import io.ralraro.insights.backend.obfuscated.OutboundEmailRepository
import io.ralraro.insights.backend.obfuscated.OutboundEmailService
import io.ralraro.insights.backend.obfuscated.ServiceBuildRepository
import io.ralraro.insights.backend.obfuscated.UserRepository
import io.ralraro.license.core.LicenseType
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.data.domain.PageRequest
import org.springframework.jdbc.core.JdbcTemplate
import java.time.LocalDateTime
import java.util.UUID

@SpringBootTest
class AuditLicenseMailTest(
    @Autowired private val jdbcTemplate: JdbcTemplate,
    @Autowired private val organizationRepository: OrganizationRepository,
    @Autowired private val organizationService: OrganizationService,
    @Autowired private val userRepository: UserRepository,
    @Autowired private val auditService: AuditService,
    @Autowired private val auditEventRepository: AuditEventRepository,
    @Autowired private val auditConfigRepository: OrgAuditConfigRepository,
    @Autowired private val auditExportService: AuditExportService,
    @Autowired private val licenseApprovalService: LicenseApprovalService,
    @Autowired private val licenseService: LicenseService,
    @Autowired private val licenseKeyResolver: LicenseKeyResolver,
    @Autowired private val licenseConfigRepository: OrgLicenseConfigRepository,
    @Autowired private val serviceBuildRepository: ServiceBuildRepository,
    @Autowired private val seatNotifier: BreachedSeatCountNotifierJob,
    @Autowired private val buildNotifier: BreachedServiceBuildNotifierJob,
    @Autowired private val outboundEmailService: OutboundEmailService,
    @Autowired private val outboundEmailRepository: OutboundEmailRepository,
) {
    private fun newOrg() = organizationRepository.save(Organization(name = "org-${UUID.randomUUID()}"))

    private fun newUser() = userRepository.save(User(email = "${UUID.randomUUID()}@example.com"))

    /**
     * Records an event with a fixed summary, the system actor and the org itself as target, so
     * only org and type vary between calls.
     */
    private fun record(org: Organization, type: AuditEventType) = auditService.record(
        AuditWriteRequest(organization = org, eventType = type, summary = "s", actor = AuditActor.system(), target = AuditTarget.organization(org), details = EmptyAuditEventDetails)
    )

    /**
     * Matches recipient_addresses by equality, so it finds only e-mails whose recipient column
     * holds this one address alone.
     */
    private fun emailsTo(recipient: String) =
        jdbcTemplate.queryForList("SELECT subject FROM outbound_email WHERE recipient_addresses = ?", String::class.java, recipient)

    @Test
    fun `audit events are written with severity from their type and read back by org and type`() {
        val org = newOrg()
        record(org, AuditEventType.USER_CREATED)
        record(org, AuditEventType.AUTH_LOGIN_FAILED)

        // Only org and event type are set here; the later call with every filter null is expected
        // to return both events, and each page holds up to ten rows.
        val failed = auditEventRepository.findFiltered(org.id, null, AuditEventType.AUTH_LOGIN_FAILED, null, null, PageRequest.of(0, 10))
        assertEquals(1, failed.size)
        // No severity is passed to record, so WARNING has to come from the AUTH_LOGIN_FAILED type
        // itself.
        assertEquals(AuditEventSeverity.WARNING, failed.single().severity)
        assertEquals(2, auditEventRepository.findFiltered(org.id, null, null, null, null, PageRequest.of(0, 10)).size)
    }

    @Test
    fun `audit export exports the unexported events of enabled orgs in batches and records the run`() {
        val org = newOrg()
        // With batchSize 2 and three events, the run should take ceil(3 / 2) = 2 batches, one of
        // two events and one of one.
        auditConfigRepository.save(OrgAuditConfig(organization = org, enabled = true, batchSize = 2))
        repeat(3) { record(org, AuditEventType.USER_CREATED) }

        auditExportService.runExport()
        val run = jdbcTemplate.queryForMap("SELECT status, events_exported, batches FROM audit_export_run WHERE org_id = ?", org.id)
        assertEquals("COMPLETED", run["status"])
        assertEquals(3, run["events_exported"])
        assertEquals(2, run["batches"])
        // An empty unexported list shows the run left none of the three events pending for a later
        // export.
        assertTrue(auditEventRepository.findUnexported(org.id, PageRequest.of(0, 10)).isEmpty())
    }

    @Test
    fun `an approved code issues a licence that resolves, while unknown, expired, revoked or unapproved ones are refused`() {
        val org = newOrg()
        val user = newUser()
        organizationService.addMember(user, org, Role.USER)
        // take(12) keeps the two-character prefix and the first ten characters of the UUID, giving
        // a fresh 12-character code on each run.
        val code = "c-${UUID.randomUUID()}".take(12)
        licenseApprovalService.createLicenseRequest(user, org.id, code, listOf("ci"), DateTime.now())
        val license = licenseApprovalService.approveLicenseRequest(code, "127.0.0.1")

        // The licence resolves with the requesting user's email as licensee, and resolveLicenseKey
        // returns the licence id as a string.
        assertEquals(user.email, licenseKeyResolver.resolveLicense(license.id).licensee)
        assertEquals(license.id.toString(), licenseService.resolveLicenseKey(license.id))
        assertThrows<InvalidTokenException> { licenseKeyResolver.resolveLicense(UUID.randomUUID()) }
        // Approving the same code a second time is refused, so one code issues at most one
        // licence.
        assertThrows<InvalidTokenException> { licenseApprovalService.approveLicenseRequest(code, "127.0.0.1") }

        val staleCode = "s-${UUID.randomUUID()}".take(12)
        // This request carries a time one hour in the past, and the test expects its approval to
        // be refused because of it.
        licenseApprovalService.createLicenseRequest(user, org.id, staleCode, emptyList(), DateTime.now().minusHours(1))
        assertThrows<InvalidTokenException> { licenseApprovalService.approveLicenseRequest(staleCode, "127.0.0.1") }

        // Created with a time 100 days in the past; resolveLicenseKey gives null for it rather
        // than throwing.
        val expired = licenseService.createServiceAccountLicense(org.id, user, "svc-old", emptyList(), DateTime.now().minusDays(100))
        assertNull(licenseService.resolveLicenseKey(expired.id))
        // Revoking the approved licence makes the key that resolved above now give null.
        licenseService.revokeLicenses(org.id, user, listOf(license.id), DateTime.now())
        assertNull(licenseService.resolveLicenseKey(license.id))
    }

    @Test
    fun `orgs past their seat or daily build limit get the alert e-mail sent to their admins`() {
        val org = newOrg()
        val admin = newUser()
        organizationService.addMember(admin, org, Role.ORG_ADMIN)
        // Seat count 1 and daily CI run limit 1; the one approved licence and the one build saved
        // below are expected to put the org past both limits.
        licenseConfigRepository.save(OrgLicenseConfig(organization = org, seatCount = 1, individualRateLimit = 10, ciDailyRunLimit = 1, endDate = DateTime.now().plusDays(30), licenseType = LicenseType.PAID))
        val code = "t-${UUID.randomUUID()}".take(12)
        licenseApprovalService.createLicenseRequest(admin, org.id, code, emptyList(), DateTime.now())
        licenseApprovalService.approveLicenseRequest(code, "127.0.0.1")
        serviceBuildRepository.save(ServiceBuild(orgId = org.id, repoId = "r", buildTs = LocalDateTime.now().minusHours(1)))

        // Both jobs are called directly instead of waiting for their schedule; each is expected to
        // queue one alert to the admin, which emailsTo then reads.
        seatNotifier.sendBreachedSeatCountNotifications()
        buildNotifier.sendBreachedServiceBuildNotifications()
        assertEquals(
            setOf("Ralraro License Alert: Seat Count Threshold Breached", "Ralraro License Alert: Service Build Usage Threshold Breached"),
            emailsTo(admin.email).toSet(),
        )
    }

    @Test
    fun `the send-email task delivers a queued e-mail over SMTP and a failed send is recorded on the row`() {
        val recipient = "${UUID.randomUUID()}@example.com"
        // The server listens on local port 3025, so the test passes only if the application's mail
        // settings send there.
        val greenMail = GreenMail(ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
        greenMail.start()
        try {
            outboundEmailService.queueEmail(recipient, "hello", "body text")
            // Polls every 500 ms for up to 30 seconds, since the queued e-mail is sent by a task
            // that runs apart from this thread.
            val deadline = System.currentTimeMillis() + 30_000
            while (greenMail.receivedMessages.none { it.allRecipients.single().toString() == recipient } && System.currentTimeMillis() < deadline) {
                Thread.sleep(500)
            }
            // single fails both when nothing arrived before the deadline and when more than one
            // message reached this recipient.
            assertEquals("hello", greenMail.receivedMessages.single { it.allRecipients.single().toString() == recipient }.subject)
        } finally {
            // Stopping the server in finally frees the port even when the assertion fails, and
            // leaves no server for the send below.
            greenMail.stop()
        }

        // Saved straight to the repository and sent by id below while the SMTP server is already
        // stopped.
        val failing = outboundEmailRepository.save(
            io.ralraro.insights.backend.internal.models.domain.OutboundEmail.create("insights@localhost", listOf(recipient), "down", "x")
        )
        // runCatching swallows the send's exception so the row's failure fields can still be
        // checked.
        runCatching { outboundEmailService.sendOutboundEmail(failing.id) }
        val row = outboundEmailRepository.findById(failing.id).get()
        // One failed attempt counts once and leaves sentAt unset.
        assertEquals(1, row.failureCount)
        assertNull(row.sentAt)
    }
}
