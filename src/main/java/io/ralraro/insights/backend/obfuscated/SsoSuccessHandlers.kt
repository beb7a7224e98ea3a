/*
 * Two Spring components, one for SAML and one for OIDC, share a single login flow. They differ
 * only in how they read an e-mail from the provider's principal and in which AuthMethod they
 * audit. The shared handler runs its steps in order: resolve the e-mail, load the user's details,
 * store a new security context in the HTTP session, write audit entries, then redirect.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.AuthLoginSuccessAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuthMethod
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.core.env.Environment
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.core.user.OAuth2User
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticatedPrincipal
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.stereotype.Component

/**
 * After an SSO login, the identity provider's e-mail is swapped for the insights user it names:
 * that user's details become the session's authentication, the login is audited in each of the
 * user's organizations, and the browser goes to the dashboard. An e-mail that names no user throws
 * InvalidTokenException before anything is stored.
 */
abstract class SsoSuccessHandler(
    val authMethod: AuthMethod,
    private val userDetailsService: InsightsUserDetailsService,
    private val userService: UserService,
    private val auditService: AuditService,
    private val environment: Environment,
) : AuthenticationSuccessHandler {
    /**
     * Saving through this session-backed repository makes the login last beyond this request,
     * whereas setting SecurityContextHolder alone covers only the current thread.
     */
    private val contextRepository = HttpSessionSecurityContextRepository()

    /**
     * Returning null here, including for a principal of another type, makes the handler use
     * authentication.name.
     */
    abstract fun emailOf(principal: Any?): String?

    override fun onAuthenticationSuccess(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication) {
        val email = emailOf(authentication.principal) ?: authentication.name
        // Set before the user lookup, so the attribute is on the request even if
        // loadUserByUsername throws.
        request.setAttribute("LOGIN_EMAIL", email)
        val details = userDetailsService.loadUserByUsername(email) as InsightsUserDetails
        val context = SecurityContextHolder.createEmptyContext()
        // The new token carries no credentials and the insights user's authorities, and it
        // replaces the provider's authentication.
        context.authentication = UsernamePasswordAuthenticationToken.authenticated(details, null, details.authorities)
        SecurityContextHolder.setContext(context)
        contextRepository.saveContext(context, request, response)
        // The user is reloaded by id for its memberships, and distinctBy on organization id writes
        // one audit entry per organization. A user with no memberships gets no entry.
        userService.getUserById(details.id).memberships.map { it.organization }.distinctBy { it.id }.forEach { organization ->
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.AUTH_LOGIN_SUCCESS,
                    summary = "User $email logged in.",
                    actor = AuditActor.user(details),
                    target = AuditTarget.organization(organization),
                    details = AuthLoginSuccessAuditDetails(authMethod),
                )
            )
        }
        // The target comes from the app.public-base-url property, not from the request.
        response.sendRedirect("${environment.getProperty("app.public-base-url")}/dashboard")
    }
}

@Component
class SamlSuccessHandler(
    userDetailsService: InsightsUserDetailsService,
    userService: UserService,
    auditService: AuditService,
    environment: Environment,
) : SsoSuccessHandler(AuthMethod.SAML, userDetailsService, userService, auditService, environment) {
    /**
     * Uses the principal's name when the assertion has no email attribute.
     */
    override fun emailOf(principal: Any?): String? =
        (principal as? Saml2AuthenticatedPrincipal)?.let { it.getFirstAttribute<String>("email") ?: it.name }
}

@Component
class OAuth2SuccessHandler(
    userDetailsService: InsightsUserDetailsService,
    userService: UserService,
    auditService: AuditService,
    environment: Environment,
) : SsoSuccessHandler(AuthMethod.OIDC, userDetailsService, userService, auditService, environment) {
    /**
     * There is no fallback here, so a missing email attribute leaves the lookup to
     * authentication.name.
     */
    override fun emailOf(principal: Any?): String? = (principal as? OAuth2User)?.getAttribute<String>("email")
}
