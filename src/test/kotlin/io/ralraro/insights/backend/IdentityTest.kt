/*
 * Exercises login, logout, access rules and account flows through the full application, mostly as
 * a browser would via MockMvc. Requests that change state first fetch a CSRF token and session
 * cookie from /api/csrf/token and send them back together, which login does on every attempt.
 * Access is judged by status: 404 on a path with no handler means the security checks let the
 * request through, while 401 and 403 mean they stopped it. Invite, password reset and membership
 * history are tested by calling their services directly and reading rows with JdbcTemplate.
 */
package io.ralraro.insights.backend

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.obfuscated.InviteAcceptService
import io.ralraro.insights.backend.obfuscated.InvalidTokenException
import io.ralraro.insights.backend.obfuscated.OrgMembershipHistoryRepository
import io.ralraro.insights.backend.obfuscated.OrgMembershipLifecycleService
import io.ralraro.insights.backend.obfuscated.OrganizationInviteTokenRepository
import io.ralraro.insights.backend.obfuscated.OrganizationRepository
import io.ralraro.insights.backend.obfuscated.OrganizationService
import io.ralraro.insights.backend.obfuscated.PasswordResetTokenService
import io.ralraro.insights.backend.obfuscated.UserPasswordResetService
import io.ralraro.insights.backend.obfuscated.UserRepository
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.ResultActionsDsl
import org.springframework.test.web.servlet.get
import org.springframework.test.web.servlet.post
import jakarta.servlet.http.Cookie
import java.time.Instant
import java.util.UUID

@SpringBootTest
@AutoConfigureMockMvc
class IdentityTest(
    @Autowired private val mockMvc: MockMvc,
    @Autowired private val objectMapper: ObjectMapper,
    @Autowired private val jdbcTemplate: JdbcTemplate,
    @Autowired private val organizationRepository: OrganizationRepository,
    @Autowired private val organizationService: OrganizationService,
    @Autowired private val userRepository: UserRepository,
    @Autowired private val passwordEncoder: PasswordEncoder,
    @Autowired private val inviteTokenRepository: OrganizationInviteTokenRepository,
    @Autowired private val inviteAcceptService: InviteAcceptService,
    @Autowired private val passwordResetService: UserPasswordResetService,
    @Autowired private val passwordResetTokenService: PasswordResetTokenService,
    @Autowired private val historyRepository: OrgMembershipHistoryRepository,
    @Autowired private val lifecycleService: OrgMembershipLifecycleService,
) {
    private fun newOrg() = organizationRepository.save(Organization(name = "org-${UUID.randomUUID()}"))

    /**
     * Saves a user with an encoded password and makes it a USER member of the org, so logins and
     * audit rows tie to that org.
     */
    private fun newMember(org: Organization, password: String = "secret-pw"): User {
        val user = userRepository.save(User(email = "${UUID.randomUUID()}@example.com", encodedPassword = passwordEncoder.encode(password)))
        organizationService.addMember(user, org, Role.USER)
        return user
    }

    /**
     * Counts audit rows of one type for one org, matched on the enum constant's name.
     */
    private fun auditCount(orgId: String, type: AuditEventType) =
        jdbcTemplate.queryForObject("SELECT COUNT(*) FROM audit_event WHERE org_id = ? AND event_type = ?", Int::class.java, orgId, type.name)

    // A session cookie and its CSRF token from /api/csrf/token, as a browser gets them.
    private fun csrfToken(session: Cookie? = null): Pair<Cookie, Map<*, *>> {
        // Sends the existing session cookie when one is given, so the token belongs to that
        // session.
        val response = mockMvc.get("/api/csrf/token") { session?.let { cookie(it) } }.andExpect { status { isOk() } }.andReturn().response
        // If the response sets no INSIGHTS_SESSION cookie the passed one is reused, and with
        // neither the !! throws; callers read the body's headerName and token fields.
        return (response.getCookie("INSIGHTS_SESSION") ?: session!!) to objectMapper.readValue(response.contentAsString, Map::class.java)
    }

    private fun login(email: String, password: String): ResultActionsDsl {
        // Each login fetches a fresh session and token, so attempts never share a session.
        val (session, token) = csrfToken()
        return mockMvc.post("/api/auth/login") {
            // MockMvc leaves the servlet path empty unless it is set, so it is given the full
            // login path here.
            servletPath = "/api/auth/login"
            cookie(session)
            header(token["headerName"] as String, token["token"] as String)
            contentType = MediaType.APPLICATION_JSON
            content = """{"email":"$email","password":"$password"}"""
        }
    }

    @Test
    fun `json login gives a session and audits success, a wrong password gives 401 and audits the failure`() {
        val org = newOrg()
        val user = newMember(org)

        val session = login(user.email, "secret-pw").andExpect {
            status { isOk() }
            jsonPath("$.email") { value(user.email) }
            // The login response must not carry the password field.
            jsonPath("$.password") { doesNotExist() }
        }.andReturn().response.getCookie("INSIGHTS_SESSION")!!
        assertEquals(1, auditCount(org.id, AuditEventType.AUTH_LOGIN_SUCCESS))
        // 404 rather than 401 or 403 shows the session is accepted for the user's own org.
        mockMvc.get("/api/orgs/${org.id}/anything") { cookie(session) }.andExpect { status { isNotFound() } }

        login(user.email, "wrong").andExpect {
            status { isUnauthorized() }
            // The failure comes back as JSON whose status field repeats the 401.
            jsonPath("$.status") { value(401) }
        }
        assertEquals(1, auditCount(org.id, AuditEventType.AUTH_LOGIN_FAILED))
    }

    @Test
    fun `logout ends the session and an unauthenticated call gets the json error`() {
        val org = newOrg()
        val user = newMember(org)
        val session = login(user.email, "secret-pw").andReturn().response.getCookie("INSIGHTS_SESSION")!!

        // Logout is a POST, so a CSRF token bound to the logged-in session is fetched first.
        val token = csrfToken(session).second
        mockMvc.post("/api/auth/logout") { cookie(session); header(token["headerName"] as String, token["token"] as String) }.andExpect { status { isOk() } }
        assertEquals(1, auditCount(org.id, AuditEventType.AUTH_LOGOUT))
        // The same cookie is refused after logout, with a JSON body whose error field is
        // Unauthorized.
        mockMvc.get("/api/orgs/${org.id}/anything") { cookie(session) }.andExpect {
            status { isUnauthorized() }
            jsonPath("$.error") { value("Unauthorized") }
        }
        // The demo org's id as the orgId parameter opens GET requests outside /api/orgs/ only.
        mockMvc.get("/api/orgs/${org.id}/anything") { param("orgId", "demo-org") }.andExpect { status { isUnauthorized() } }
        // With no session cookie at all, this request still reaches routing and gets 404.
        mockMvc.get("/api/anything") { param("orgId", "demo-org") }.andExpect { status { isNotFound() } }
    }

    @Test
    fun `a member of another org is refused with 403`() {
        val user = newMember(newOrg())
        val session = login(user.email, "secret-pw").andReturn().response.getCookie("INSIGHTS_SESSION")!!
        // The session is valid but the path names an org the user does not belong to, so the
        // answer is 403 rather than 401.
        mockMvc.get("/api/orgs/${newOrg().id}/anything") { cookie(session) }.andExpect { status { isForbidden() } }
    }

    @Test
    fun `a valid invite joins the user with the invited role and a bad token is refused`() {
        val org = newOrg()
        // The invitee is saved without a password; accepting the invite is what sets one.
        val invitee = userRepository.save(User(email = "${UUID.randomUUID()}@example.com"))
        val invite = inviteTokenRepository.save(OrganizationInviteToken(organization = org, user = invitee, targetRole = Role.ORG_ADMIN))

        // acceptInvite takes the token, a password and its confirmation, and returns true on
        // success.
        assertTrue(inviteAcceptService.acceptInvite(invite.token, "new-pw", "new-pw"))
        val role = jdbcTemplate.queryForObject("SELECT role FROM org_membership WHERE org_id = ? AND user_id = ?", String::class.java, org.id, invitee.id)
        assertEquals("ORG_ADMIN", role)
        assertTrue(passwordEncoder.matches("new-pw", userRepository.findByEmail(invitee.email)!!.password))
        // Reusing an accepted token is refused, so each invite works once; an unknown token fails
        // even with null passwords.
        assertThrows<InvalidTokenException> { inviteAcceptService.acceptInvite(invite.token, "new-pw", "new-pw") }
        assertThrows<InvalidTokenException> { inviteAcceptService.acceptInvite("unknown", null, null) }
    }

    @Test
    fun `password reset queues the e-mail and a valid token sets the new password once`() {
        val org = newOrg()
        val user = newMember(org)
        // Creates a password_reset_token row for the user and queues the e-mail that the two
        // queries below read.
        passwordResetService.notifyPasswordResetRequested(user)
        val token = jdbcTemplate.queryForObject("SELECT token FROM password_reset_token WHERE user_id = ?", String::class.java, user.id)!!
        val body = jdbcTemplate.queryForObject("SELECT body FROM outbound_email WHERE recipient_addresses = ?", String::class.java, user.email)!!
        // The mail links the dashboard reset page with this exact token and states a ten-minute
        // validity.
        assertTrue(body.contains("/dashboard/password-reset?token=$token"))
        assertTrue(body.contains("10 minutes"))

        // resetPassword takes the looked-up token together with both the new plaintext and a hash
        // of it.
        passwordResetService.resetPassword(user, passwordResetTokenService.findValidToken(token), "changed-pw", passwordEncoder.encode("changed-pw"))
        assertTrue(passwordEncoder.matches("changed-pw", userRepository.findByEmail(user.email)!!.password))
        assertEquals(1, auditCount(org.id, AuditEventType.USER_PASSWORD_RESET))
        // After use the token no longer counts as valid, just like one that never existed.
        assertThrows<InvalidTokenException> { passwordResetTokenService.findValidToken(token) }
        assertThrows<InvalidTokenException> { passwordResetTokenService.findValidToken("unknown") }
    }

    @Test
    fun `joining opens a membership history row and ending it closes the row`() {
        val org = newOrg()
        val user = newMember(org)
        // addMember alone opens exactly one active history row for this org and user.
        assertEquals(1, historyRepository.findActiveByOrgIdAndUserId(org.id, user.id).size)
        // Ending the membership at now closes that row, so no active row is left and the first
        // entry in the org's history has an end time.
        lifecycleService.recordHistoryEntries(org.id, listOf(user.id), Instant.now())
        assertTrue(historyRepository.findActiveByOrgIdAndUserId(org.id, user.id).isEmpty())
        assertFalse(historyRepository.findHistoryByOrgId(org.id).first().endedTs == null)
    }
}
