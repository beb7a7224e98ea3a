/*
 * Sets up web security as one Spring Security filter chain that covers JSON password login, SAML
 * and OAuth2/OIDC single sign-on, CSRF, response headers, URL access rules, logout and JSON error
 * replies, and registers the correlation-id servlet filter. A request passes the correlation-id
 * filter first and then the chain, where the injected security filter runs ahead of the JSON
 * authentication filter that takes the form-login slot. Login successes, login failures and
 * logouts that can be tied to organizations go to the audit service, one event per organization.
 * Unauthenticated, denied and SSO-failed requests are answered through the shared error writer,
 * while the JSON login handlers write their bodies directly with the object mapper.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.AuthLoginFailedAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuthLoginSuccessAuditDetails
import io.ralraro.insights.backend.internal.models.domain.audit.AuthMethod
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails

import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.web.servlet.FilterRegistrationBean
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.core.Ordered
import org.springframework.core.env.Environment
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity
import org.springframework.security.config.annotation.web.configurers.AuthorizeHttpRequestsConfigurer
import org.springframework.security.config.annotation.web.configurers.CsrfConfigurer
import org.springframework.security.config.annotation.web.configurers.ExceptionHandlingConfigurer
import org.springframework.security.config.annotation.web.configurers.HeadersConfigurer
import org.springframework.security.config.annotation.web.configurers.LogoutConfigurer
import org.springframework.security.config.annotation.web.configurers.SessionManagementConfigurer
import org.springframework.security.config.annotation.web.configurers.oauth2.client.OAuth2LoginConfigurer
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LoginConfigurer
import org.springframework.security.config.annotation.web.configurers.saml2.Saml2LogoutConfigurer
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.core.Authentication
import org.springframework.security.core.AuthenticationException
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.security.core.userdetails.UsernameNotFoundException
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.authentication.AuthenticationSuccessHandler
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter
import org.springframework.security.web.authentication.logout.CookieClearingLogoutHandler
import org.springframework.security.web.authentication.logout.HeaderWriterLogoutHandler
import org.springframework.security.web.csrf.CsrfException
import org.springframework.security.web.csrf.CsrfTokenRequestAttributeHandler
import org.springframework.security.web.csrf.HttpSessionCsrfTokenRepository
import org.springframework.security.web.header.writers.ClearSiteDataHeaderWriter
import org.springframework.security.web.header.writers.ReferrerPolicyHeaderWriter
import org.springframework.security.web.header.writers.StaticHeadersWriter
import org.springframework.security.web.util.matcher.RequestMatcher

/**
 * Collaborators come in through the constructor, and demoOrgId is bound from the app.demo-org-id
 * property, so startup fails if that property cannot be resolved; the chain's builder methods read
 * these fields only when the chain bean is built.
 */
@Configuration
@EnableWebSecurity
@EnableMethodSecurity(prePostEnabled = true)
@Qualifier("ralraro.SecurityConfig")
class SecurityConfig(
    private val errorWriter: ErrorResponseWriter,
    private val samlSuccessHandler: SamlSuccessHandler,
    private val oauth2SuccessHandler: OAuth2SuccessHandler,
    private val environment: Environment,
    private val userDetailsService: UserDetailsService,
    private val objectMapper: ObjectMapper,
    private val auditService: AuditService,
    private val userService: UserService,
    private val organizationService: OrganizationService,
    private val requestCorrelationIdFilter: RequestCorrelationIdFilter,
    private val securityFilter: SecurityFilter,
    private val relyingPartyRegistrationRepository: RelyingPartyRegistrationRepository,
    private val clientRegistrationRepository: ClientRegistrationRepository,
    @Value("\${app.demo-org-id}") private val demoOrgId: String,
) {
    /**
     * The logger is named after the runtime class and is used by the header setup, the SSO failure
     * path and the logout handler.
     */
    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Spring supplies the HttpSecurity builder and the JSON authentication filter bean; the
     * returned chain is the only SecurityFilterChain this class declares.
     */
    @Bean
    fun securityFilterChain(
        http: HttpSecurity,
        jsonAuthenticationFilter: AuthenticationFilter,
    ): SecurityFilterChain {
        // addFilterBefore puts securityFilter ahead of the UsernamePasswordAuthenticationFilter
        // slot, and addFilterAt places the JSON filter in that same slot, so securityFilter sees
        // each request before JSON login is attempted; the with(...) call then attaches the
        // success and failure handlers to that same filter instance.
        return http
            .addFilterBefore(securityFilter, UsernamePasswordAuthenticationFilter::class.java)
            .addFilterAt(
                jsonAuthenticationFilter,
                UsernamePasswordAuthenticationFilter::class.java
            )
            .with(
                AuthenticationFilterConfigurer<HttpSecurity>(jsonAuthenticationFilter),
                jsonAuthenticationConfigurer()
            )
            .sessionManagement(::configureSessionManagement)
            .csrf(::configureCsrf)
            .headers(::configureHeaders)
            .authorizeHttpRequests(::configureAuthorization)
            .saml2Login(::configureSaml2Login)
            .oauth2Login(::configureOAuth2Login)
            .saml2Logout(::configureSaml2Logout)
            .exceptionHandling(::configureExceptionHandling)
            .userDetailsService(userDetailsService)
            .logout(::configureLogout)
            .build()
    }

    /**
     * Registers the correlation-id filter with the servlet container itself, apart from the
     * security chain, so it runs for every request whether or not security handles it.
     */
    @Bean
    fun requestCorrelationIdFilterRegistration(): FilterRegistrationBean<RequestCorrelationIdFilter> {
        return FilterRegistrationBean(requestCorrelationIdFilter).apply {
            // HIGHEST_PRECEDENCE puts the filter before all other registered servlet filters,
            // including Spring Security's delegating filter, so later filters and handlers can
            // rely on what it sets on the request.
            order = Ordered.HIGHEST_PRECEDENCE
        }
    }

    /**
     * Returns the customizer that with(...) applies to the JSON authentication configurer once the
     * chain is configured.
     */
    private fun jsonAuthenticationConfigurer(): (AuthenticationFilterConfigurer<HttpSecurity>) -> Unit {
        return ::configureJsonAuthentication
    }

    /**
     * Replaces the configurer's default handlers, so password logins get JSON bodies instead of
     * redirects.
     */
    private fun configureJsonAuthentication(configurer: AuthenticationFilterConfigurer<HttpSecurity>) {
        configurer.failureHandler(::handleJsonLoginFailure)
        configurer.successHandler(::handleJsonLoginSuccess)
    }

    /**
     * On a successful password login, records one AUTH_LOGIN_SUCCESS audit event per organization
     * of the user and then writes the principal as the JSON body, with the status left at its
     * default.
     */
    private fun handleJsonLoginSuccess(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication) {
        // The cast throws ClassCastException if the principal is not InsightsUserDetails, which
        // this handler relies on the user details service to provide.
        val user = authentication.principal as InsightsUserDetails
        // The user is reloaded by id to reach the memberships, and distinctBy on organization id
        // keeps a user with two memberships in one organization down to one audit event there; a
        // user with no memberships gets no audit event at all.
        val organizations = userService.getUserById(user.id)
            .memberships.map { it.organization }.distinctBy { it.id }

        organizations.forEach { organization ->
            auditService.record(
                AuditWriteRequest(
                    organization = organization,
                    eventType = AuditEventType.AUTH_LOGIN_SUCCESS,
                    severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_SUCCESS),
                    summary = "User ${user.email} logged in.",
                    actor = AuditActor.user(user),
                    target = AuditTarget.organization(organization),
                    details = AuthLoginSuccessAuditDetails(AuthMethod.PASSWORD)
                )
            )
        }

        // The content type is set before the writer is taken so the header is still writable when
        // the body is sent.
        response.contentType = "application/json"
        response.writer.write(objectMapper.writeValueAsString(user))
    }

    /**
     * On a failed password login, audits the failure for each organization of the account named by
     * the submitted email, if there is one, and always answers 401 with an ErrorResponse body.
     */
    private fun handleJsonLoginFailure(request: HttpServletRequest, response: HttpServletResponse, exception: AuthenticationException) {
        // The email comes from the LOGIN_EMAIL request attribute; when it is absent or not a
        // String the safe cast gives null and the audit step is skipped.
        val email = request.getAttribute("LOGIN_EMAIL") as? String
        // An email that matches no account gives a null user, so failures for unknown emails
        // produce only the 401 and no audit event.
        val user = email?.let { userService.getUserByEmail(it) }
        if (user != null) {
            // As in the success handler, distinctBy keeps one event per organization even with
            // duplicate memberships.
            val organizations = user.memberships.map(OrgMembership::organization).distinctBy(Organization::id)
            organizations.forEach { organization ->
                auditService.record(
                    AuditWriteRequest(
                        organization = organization,
                        eventType = AuditEventType.AUTH_LOGIN_FAILED,
                        severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_FAILED),
                        summary = "Login failed for $email",
                        actor = AuditActor.user(user),
                        target = AuditTarget.organization(organization),
                        details = AuthLoginFailedAuditDetails(
                            errorMessage = exception.message,
                            authMethod = AuthMethod.PASSWORD,
                            registrationId = organization.id,
                            stackTrace = exception.stackTraceToString()
                        )
                    )
                )
            }
        }

        // The status is set explicitly here because the failure handler replaces Spring's default
        // failure behaviour.
        response.status = 401
        response.contentType = "application/json"
        response.writer.write(objectMapper.writeValueAsString(ErrorResponse.fromAuthException(exception)))
    }

    /**
     * Uses a session-backed CSRF token that is exposed as a request attribute, and exempts the
     * machine-facing and SSO callback endpoints from the token check.
     */
    private fun configureCsrf(csrf: CsrfConfigurer<HttpSecurity>) {
        // CsrfTokenRequestAttributeHandler compares the submitted token with the stored one as is,
        // with no XOR masking, and the attribute name makes the token available as "_csrf" on the
        // request.
        val tokenRequestHandler = CsrfTokenRequestAttributeHandler().apply {
            setCsrfRequestAttributeName("_csrf")
        }

        // HttpSessionCsrfTokenRepository keeps the token in the HTTP session, so a session has to
        // exist before a client can fetch and echo the token.
        csrf
            .csrfTokenRepository(HttpSessionCsrfTokenRepository())
            .csrfTokenRequestHandler(tokenRequestHandler)
            .ignoringRequestMatchers(
                "/api/github-build-report",
                "/api/build-report",
                "/api/builds/reports",
                "/api/builds/bcc-reports",
                "/api/v1/*/audit-events/export.ndjson",
                "/api/orgs/**/consume",
                "/api/orgs/**/consume/bulk",
                "/api/orgs/**/licenses",
                "/api/orgs/**/licenses/status/**",
                "/api/orgs/**/operation/consumers",
                "/login/saml2/*",
                "/*/scim/v2/**",
            )
    }

    /**
     * Adds frame, referrer, no-sniff, XSS-protection and Content-Security-Policy headers to every
     * response, with HSTS added only under the condition below.
     */
    private fun configureHeaders(headers: HeadersConfigurer<HttpSecurity>) {
        // The !! throws at chain build time if app.public-base-url is missing, so the application
        // will not start without it.
        val publicBaseUrl = environment.getProperty("app.public-base-url")!!

        logger.info("Enabling secure headers for production")

        val noSniffWriter = StaticHeadersWriter("X-Content-Type-Options", "nosniff")
        val xssProtectionWriter = StaticHeadersWriter("X-XSS-Protection", "1; mode=block")
        // The policy allows scripts and frames only from the app's own origin plus the tag-manager
        // host, images from the origin and data: URIs, and no plugin objects; a new external
        // script or frame source has to be added to this string.
        val contentSecurityPolicyWriter = StaticHeadersWriter(
            "Content-Security-Policy",
            "default-src 'self'; script-src 'self' 'unsafe-eval' 'unsafe-inline' https://www.googletagmanager.com; object-src 'none'; img-src 'self' data:; style-src 'self' 'unsafe-inline'; frame-src 'self' https://www.googletagmanager.com;"
        )

        if (!publicBaseUrl.startsWith("https://")) {
            headers.httpStrictTransportSecurity(::configureHsts)
        }

        // addHeaderWriter appends the static headers next to Spring's defaults instead of
        // replacing them.
        headers
            .frameOptions(::configureFrameOptions)
            .referrerPolicy(::configureReferrerPolicy)
            .addHeaderWriter(noSniffWriter)
            .addHeaderWriter(xssProtectionWriter)
            .addHeaderWriter(contentSecurityPolicyWriter)
    }

    /**
     * SAME_ORIGIN sends the Referer header only on same-origin requests and omits it on
     * cross-origin ones.
     */
    private fun configureReferrerPolicy(referrer: HeadersConfigurer<HttpSecurity>.ReferrerPolicyConfig) {
        referrer.policy(ReferrerPolicyHeaderWriter.ReferrerPolicy.SAME_ORIGIN)
    }

    /**
     * 31536000 seconds is 365 days; includeSubDomains extends the rule to every subdomain of the
     * host.
     */
    private fun configureHsts(hsts: HeadersConfigurer<HttpSecurity>.HstsConfig) {
        hsts
            .includeSubDomains(true)
            .maxAgeInSeconds(31536000)
    }

    /**
     * sameOrigin lets the app's pages be framed only by pages from its own origin.
     */
    private fun configureFrameOptions(frame: HeadersConfigurer<HttpSecurity>.FrameOptionsConfig) {
        frame.sameOrigin()
    }

    /**
     * Spring Security checks these matchers in order and the first match decides, so anyRequest()
     * must stay last and a rule placed after a broader matcher never takes effect.
     */
    private fun configureAuthorization(
        auth: AuthorizeHttpRequestsConfigurer<HttpSecurity>.AuthorizationManagerRequestMatcherRegistry,
    ) {
        // Everything listed is anonymous; only requests matching none of these rules must be
        // authenticated.
        auth
            .requestMatchers("/").permitAll()
            .requestMatchers("/swagger-ui/**", "/v3/api-docs/**", "/v3/api-docs.yaml").permitAll()
            .requestMatchers("/actuator/**").permitAll()
            .requestMatchers("/api/auth/**").permitAll()
            .requestMatchers("/api/csrf/token").permitAll()
            .requestMatchers("/api/github-build-report").permitAll()
            .requestMatchers("/api/build-report").permitAll()
            .requestMatchers("/api/builds/reports").permitAll()
            .requestMatchers("/api/builds/bcc-reports").permitAll()
            .requestMatchers("/api/v1/*/audit-events/export.ndjson").permitAll()
            .requestMatchers("/api/contracts/operations").permitAll()
            .requestMatchers("/api/v2/contracts/operations").permitAll()
            .requestMatchers("/api/orgs/**/consume").permitAll()
            .requestMatchers("/api/orgs/**/consume/bulk").permitAll()
            .requestMatchers("/api/orgs/**/operation/consumers").permitAll()
            .requestMatchers("/api/orgs/**/license").permitAll()
            .requestMatchers("/api/orgs/**/licenses").permitAll()
            .requestMatchers("/api/invite/**").permitAll()
            .requestMatchers("/api/license/poll").permitAll()
            .requestMatchers("/api/orgs/{orgId}/licenses/status/{licenseId}").permitAll()
            .requestMatchers("/login/**").permitAll()
            .requestMatchers("/saml2/**").permitAll()
            .requestMatchers("/oauth2/authorization/**", "/login/oauth2/code/**").permitAll()
            .requestMatchers("/dashboard/**").permitAll()
            .requestMatchers("/favicon.ico").permitAll()
            .requestMatchers(RequestMatcher(::isDemoOrgRequest)).permitAll()
            .requestMatchers("/api/orgs/$demoOrgId/**").permitAll()
            .requestMatchers("/api/runtime-config").permitAll()
            .requestMatchers("/api/jwt-supported-algorithms").permitAll()
            .requestMatchers("/*/scim/v2/**").permitAll()
            .anyRequest().authenticated()
    }

    /**
     * SAML success goes through the shared SSO wrapper, so an identity that names no local user is
     * audited like any other SAML failure.
     */
    private fun configureSaml2Login(saml2Login: Saml2LoginConfigurer<HttpSecurity>) {
        saml2Login
            .failureHandler(::handleSamlLoginFailure)
            .successHandler(ssoSuccessHandler(samlSuccessHandler))
            .relyingPartyRegistrationRepository(relyingPartyRegistrationRepository)
    }

    /**
     * Method reference target that tags SAML failures with AuthMethod.SAML for the shared failure
     * path.
     */
    private fun handleSamlLoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        exception: AuthenticationException,
    ) {
        handleLoginFailure(request, response, exception, AuthMethod.SAML)
    }

    /**
     * Mirrors the SAML setup for OAuth2, using the client registrations for the provider redirects
     * and callbacks.
     */
    private fun configureOAuth2Login(oauth2Login: OAuth2LoginConfigurer<HttpSecurity>) {
        oauth2Login
            .failureHandler(::handleOAuth2LoginFailure)
            .successHandler(ssoSuccessHandler(oauth2SuccessHandler))
            .clientRegistrationRepository(clientRegistrationRepository)
    }

    // An SSO identity that names no user of the program ends as that method's failed login.
    private fun ssoSuccessHandler(handler: SsoSuccessHandler) = AuthenticationSuccessHandler { request, response, authentication ->
        try {
            // Only InvalidTokenException is caught here; any other exception from the wrapped
            // handler still propagates.
            handler.onAuthenticationSuccess(request, response, authentication)
        } catch (exception: InvalidTokenException) {
            // Wrapping the message in UsernameNotFoundException lets handleLoginFailure treat it
            // as an ordinary authentication failure and keeps the original as its cause.
            handleLoginFailure(request, response, UsernameNotFoundException(exception.message, exception), handler.authMethod)
        }
    }

    /**
     * Moves the SAML logout endpoint to /logout/saml2, apart from /api/auth/logout used for the
     * app's own sessions.
     */
    private fun configureSaml2Logout(saml2Logout: Saml2LogoutConfigurer<HttpSecurity>) {
        saml2Logout
            .logoutUrl("/logout/saml2")
    }

    /**
     * Both handlers answer with the shared error writer, so unauthenticated and forbidden requests
     * get JSON bodies instead of a login redirect or an error page.
     */
    private fun configureExceptionHandling(exception: ExceptionHandlingConfigurer<HttpSecurity>) {
        exception
            .authenticationEntryPoint(::handleUnauthenticated)
            .accessDeniedHandler(::handleAccessDenied)
    }

    /**
     * Used as the entry point when a protected path is hit without authentication; the
     * ErrorResponse is built from the exception that Spring passes in.
     */
    private fun handleUnauthenticated(
        request: HttpServletRequest,
        response: HttpServletResponse,
        authException: AuthenticationException,
    ) {
        val errorResponse = ErrorResponse.fromAuthException(authException)
        errorWriter.writeErrorResponse(response, errorResponse)
    }

    /**
     * A missing or mismatched CSRF token reaches this handler as an AccessDeniedException subtype,
     * so it is checked first to give it its own error body.
     */
    private fun handleAccessDenied(
        request: HttpServletRequest,
        response: HttpServletResponse,
        accessDeniedException: AccessDeniedException,
    ) {
        val errorResponse = when (accessDeniedException) {
            is CsrfException -> ErrorResponse.fromMissingOrInvalidCsrfToken(accessDeniedException)
            else -> ErrorResponse.fromAccessDeniedException(accessDeniedException)
        }
        errorWriter.writeErrorResponse(response, errorResponse)
    }

    // GET requests that carry the demo organization's id as the "orgId" parameter are public,
    // except under /api/orgs/, where the path names the organization.
    private fun isDemoOrgRequest(request: HttpServletRequest): Boolean {
        // getParameter reads both the query string and form fields, so a GET with orgId equal to
        // the demo id matches; for example GET /api/builds?orgId=<demo id> is permitted, and the
        // same URL with any other orgId falls through to later rules.
        val orgId = request.getParameter("orgId")
        return orgId != null && orgId == demoOrgId && request.method == "GET" && !request.requestURI.startsWith("/api/orgs/")
    }

    /**
     * IF_REQUIRED creates a session only when a component needs one, such as the session CSRF
     * repository or a successful login storing its context.
     */
    private fun configureSessionManagement(session: SessionManagementConfigurer<HttpSecurity>) {
        session.sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
    }

    /**
     * Method reference target that tags OAuth2 failures as OIDC for the shared failure path.
     */
    private fun handleOAuth2LoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        exception: AuthenticationException,
    ) {
        handleLoginFailure(request, response, exception, AuthMethod.OIDC)
    }

    /**
     * Shared SSO failure path: with no registration id or an unknown organization it only logs and
     * replies; otherwise it also records one AUTH_LOGIN_FAILED audit event in the organization
     * named by the registration id before replying.
     */
    private fun handleLoginFailure(
        request: HttpServletRequest,
        response: HttpServletResponse,
        exception: AuthenticationException,
        authMethod: AuthMethod,
    ) {
        // The registration id is used directly as an organization id, so SSO registrations are
        // expected to be keyed by organization id.
        val registrationId = extractRegistrationId(request)
        // Without an id there is no organization to audit against, so the failure is logged with
        // the resolved client IP and answered.
        if (registrationId == null) {
            logger.warn(
                "[{} authentication] Login failure without registrationId requestUri={} sourceIp={} error={}",
                authMethod,
                request.requestURI,
                ClientIpResolver.resolve(request),
                exception.message,
            )
            errorWriter.writeErrorResponse(response, ErrorResponse.fromAuthException(exception))
            return
        }

        // Any exception from the lookup, not only a not-found one, is treated as an unknown
        // registration and gets the same log-and-reply handling.
        val organization = try {
            organizationService.getById(registrationId)
        } catch (ex: Exception) {
            logger.warn(
                "[{} authentication] Login failure with unknown registrationId={} requestUri={} sourceIp={} error={}",
                authMethod,
                registrationId,
                request.requestURI,
                ClientIpResolver.resolve(request),
                exception.message,
            )
            errorWriter.writeErrorResponse(response, ErrorResponse.fromAuthException(exception))
            return
        }

        // This log line omits the request URI that the two early-exit warnings include, since the
        // registration id already identifies the callback.
        logger.warn(
            "[{} authentication] Login failure registrationId={} sourceIp={} error={}",
            authMethod,
            registrationId,
            ClientIpResolver.resolve(request),
            exception.message,
        )

        // When no username is available, or AuditActor.unauthenticatedUser returns null for it,
        // the event falls back to the system actor, and the summary says "unknown user".
        val username = request.usernameFrom()
        val actor = when {
            username != null -> AuditActor.unauthenticatedUser(username) ?: AuditActor.system()
            else -> AuditActor.system()
        }

        // The exception's message and full stack trace are stored in the audit details along with
        // the method and registration id.
        auditService.record(
            AuditWriteRequest(
                organization = organization,
                eventType = AuditEventType.AUTH_LOGIN_FAILED,
                severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGIN_FAILED),
                summary = "$authMethod login failed for ${username ?: "unknown user"}",
                actor = actor,
                target = AuditTarget.organization(organization),
                details = AuthLoginFailedAuditDetails(
                    errorMessage = exception.message,
                    authMethod = authMethod,
                    registrationId = registrationId,
                    stackTrace = exception.stackTraceToString(),
                )
            )
        )

        // clearContext runs after the audit record is written and before the reply; the error body
        // is built from the original exception, as on the early-exit paths.
        request.clearContext()
        errorWriter.writeErrorResponse(response, ErrorResponse.fromAuthException(exception))
    }

    // The registration id is the last path segment of the SSO callback URI.
    private fun extractRegistrationId(request: HttpServletRequest): String? {
        // For example "/login/saml2/sso/reg1" gives "reg1"; a URI ending in "/" gives a blank
        // segment and so null, and a URI with no "/" gives the "" fallback, also null.
        return request.requestURI?.substringAfterLast('/', "")?.takeIf(String::isNotBlank)
    }

    /**
     * /api/auth/logout gets a Clear-Site-Data header for cookies and storage and an expired cookie
     * named by app.cookie-name, which must be set or the !! fails at startup.
     */
    private fun configureLogout(logout: LogoutConfigurer<HttpSecurity>) {
        logout
            .logoutUrl("/api/auth/logout")
            .addLogoutHandler(
                HeaderWriterLogoutHandler(
                    ClearSiteDataHeaderWriter(
                        ClearSiteDataHeaderWriter.Directive.COOKIES,
                        ClearSiteDataHeaderWriter.Directive.STORAGE
                    )
                )
            )
            .addLogoutHandler(CookieClearingLogoutHandler(environment.getProperty("app.cookie-name")!!))
            .logoutSuccessHandler(::handleLogoutSuccess)
    }

    /**
     * Runs after the logout handlers; authentication is null when the caller had no authenticated
     * session, in which case the logout is only logged.
     */
    private fun handleLogoutSuccess(request: HttpServletRequest, response: HttpServletResponse, authentication: Authentication?) {
        // A principal of any other type also yields null here, so such logouts are logged as
        // having no principal and are not audited.
        val user = authentication?.principal as? InsightsUserDetails
        // Memberships are looked up only for a known user, and distinctBy again limits auditing to
        // one AUTH_LOGOUT event per organization.
        val organizations = user?.let {
            userService.getUserById(it.id).memberships
                .map(OrgMembership::organization)
                .distinctBy(Organization::id)
        } ?: emptyList()

        if (user == null) {
            logger.info(
                "Logout success without authenticated principal sourceIp={}",
                ClientIpResolver.resolve(request),
            )
        } else {
            // The success log records whether the session came through SSO along with the client
            // IP resolved from the request.
            logger.info(
                "Logout success for userId={} email={} isViaSSO={} sourceIp={}",
                user.id,
                user.email,
                user.isViaSSO,
                ClientIpResolver.resolve(request),
            )
        }

        if (user != null) {
            organizations.forEach { organization ->
                auditService.record(
                    AuditWriteRequest(
                        organization = organization,
                        eventType = AuditEventType.AUTH_LOGOUT,
                        severity = AuditEventSeverity.from(AuditEventType.AUTH_LOGOUT),
                        summary = "User ${user.email} logged out",
                        actor = AuditActor.user(user),
                        target = AuditTarget.organization(organization),
                        details = EmptyAuditEventDetails
                    )
                )
            }
        }

        // The handler always answers 200 with an empty JSON object, whether or not a user was
        // logged in, so clients need not treat an anonymous logout as an error.
        response.status = 200
        response.contentType = "application/json"
        response.writer.write("{}")
    }

    /**
     * Exposes the AuthenticationManager that Spring assembles from its
     * AuthenticationConfiguration, so other beans can inject it.
     */
    @Bean
    fun authenticationManager(authConfiguration: AuthenticationConfiguration): AuthenticationManager = authConfiguration.authenticationManager
}
