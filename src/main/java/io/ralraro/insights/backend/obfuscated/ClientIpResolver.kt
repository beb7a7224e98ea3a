package io.ralraro.insights.backend.obfuscated

import jakarta.servlet.http.HttpServletRequest
import org.springframework.security.core.context.SecurityContextHolder

/** The client address: the first X-Forwarded-For entry when a proxy set one, else the peer address. */
object ClientIpResolver {
    fun resolve(request: HttpServletRequest): String =
        request.getHeader("X-Forwarded-For")?.split(",")?.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() } ?: request.remoteAddr
}

/** The login name a failed login was attempted with, if the request carried one. */
fun HttpServletRequest.usernameFrom(): String? =
    getParameter("username") ?: getAttribute("LOGIN_EMAIL") as? String

/** Drops any authentication held for this request and its session. */
fun HttpServletRequest.clearContext() {
    SecurityContextHolder.clearContext()
    getSession(false)?.invalidate()
}
