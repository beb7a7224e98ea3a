package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.springframework.http.HttpStatus
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter

/**
 * Keeps a signed-in user to the organizations they belong to: a request under /api/orgs/{orgId}/
 * by a user who is neither a member nor a super admin is refused with 403.
 */
@Component
class SecurityFilter(private val errorWriter: ErrorResponseWriter) : OncePerRequestFilter() {
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        val user = SecurityContextHolder.getContext().authentication?.principal as? InsightsUserDetails
        val orgId = ORG_PATH.find(request.requestURI)?.groupValues?.get(1)
        if (user != null && orgId != null && !user.isSuperAdmin && user.memberships.none { it.id == orgId }) {
            errorWriter.writeErrorResponse(response, ErrorResponse(HttpStatus.FORBIDDEN.value(), HttpStatus.FORBIDDEN.reasonPhrase, "Not a member of organization $orgId"))
            return
        }
        filterChain.doFilter(request, response)
    }

    companion object {
        private val ORG_PATH = Regex("^/api/orgs/([^/]+)/")
    }
}
