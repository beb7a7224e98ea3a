/*
 * AuthenticationFilter is added to Spring Security's HttpSecurity with "/api/auth/login" as the
 * default login processing URL.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.config.annotation.web.HttpSecurityBuilder
import org.springframework.security.config.annotation.web.configurers.AbstractAuthenticationFilterConfigurer
import org.springframework.security.web.util.matcher.RequestMatcher

internal class AuthenticationFilterConfigurer<H : HttpSecurityBuilder<H>>(filter: AuthenticationFilter) :
    AbstractAuthenticationFilterConfigurer<H, AuthenticationFilterConfigurer<H>, AuthenticationFilter>(
        filter, "/api/auth/login"
    ) {
    /**
     * The default path matcher is replaced with the exact servletPath comparison below.
     */
    override fun createLoginProcessingUrlMatcher(loginProcessingUrl: String?): RequestMatcher {
        return RequestMatcher { request -> matchesLoginRequest(loginProcessingUrl, request) }
    }

    companion object {
        private fun matchesLoginRequest(loginProcessingUrl: String?, request: HttpServletRequest): Boolean {
            // Matching is exact and requires POST. A GET to the path does not match, a trailing
            // slash does not match, and a null URL matches nothing.
            return (request.servletPath == loginProcessingUrl && request.method == "POST")
        }
    }
}
