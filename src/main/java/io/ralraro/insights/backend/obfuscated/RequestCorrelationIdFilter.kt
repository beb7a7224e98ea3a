/*
 * Sets the request's correlation id before the filter chain runs and clears it afterwards.
 */
package io.ralraro.insights.backend.obfuscated

import jakarta.servlet.FilterChain
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.slf4j.MDC
import org.springframework.stereotype.Component
import org.springframework.web.filter.OncePerRequestFilter
import java.util.UUID

/** Tags each request with a correlation id, taken from X-Correlation-Id or made, in the log context and the response. */
@Component
class RequestCorrelationIdFilter : OncePerRequestFilter() {
    override fun doFilterInternal(request: HttpServletRequest, response: HttpServletResponse, filterChain: FilterChain) {
        // A blank header counts as absent, so the id is never empty.
        val correlationId = request.getHeader(HEADER)?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        MDC.put("correlationId", correlationId)
        // Set before the chain runs, while the response headers can still be changed.
        response.setHeader(HEADER, correlationId)
        try {
            filterChain.doFilter(request, response)
        } finally {
            // Runs even if the chain throws, so a reused thread does not carry this id into the
            // next request.
            MDC.remove("correlationId")
        }
    }

    companion object {
        const val HEADER = "X-Correlation-Id"
    }
}
