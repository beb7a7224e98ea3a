/*
 * Spring Security filter that reads login credentials from a JSON request body rather than form
 * parameters.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.security.authentication.AuthenticationManager
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.Authentication
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter
import org.springframework.security.web.context.HttpSessionSecurityContextRepository
import org.springframework.stereotype.Component

/**
 * Logs in with a JSON body {"email": ..., "password": ...} posted to /api/auth/login. The e-mail
 * is kept as the LOGIN_EMAIL request attribute for the failure handler.
 */
@Component
class AuthenticationFilter(
    authenticationManager: AuthenticationManager,
    private val objectMapper: ObjectMapper,
) : AbstractAuthenticationProcessingFilter("/api/auth/login", authenticationManager) {
    init {
        // Stores the authenticated security context in the HTTP session, so later requests stay
        // logged in.
        setSecurityContextRepository(HttpSessionSecurityContextRepository())
    }

    override fun attemptAuthentication(request: HttpServletRequest, response: HttpServletResponse): Authentication {
        // A body that is not JSON makes readTree throw before any authentication attempt.
        val body = objectMapper.readTree(request.inputStream)
        // A missing e-mail or password becomes an empty string, and the e-mail is trimmed.
        val email = body.path("email").asText("").trim()
        // Set before authenticating, so the attribute is present even when authenticate throws.
        request.setAttribute("LOGIN_EMAIL", email)
        return authenticationManager.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(email, body.path("password").asText("")))
    }
}
