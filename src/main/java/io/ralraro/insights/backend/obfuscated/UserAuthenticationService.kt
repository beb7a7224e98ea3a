/*
 * Replaces the current security context's authentication with one built from freshly loaded user
 * details, keeping the existing credentials and taking authorities from the loaded user.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.stereotype.Service

@Service
class UserAuthenticationService(
    private val userDetailsLoader: InsightsUserDetailsService
) {
    fun authenticateUser(userId: String) {
        val userDetails = userDetailsLoader.loadUserByUsername(userId)
        // Credentials are read from the authentication already in the context, so the context must
        // hold an authentication before this call.
        SecurityContextHolder.getContext().authentication = UsernamePasswordAuthenticationToken(
            userDetails,
            SecurityContextHolder.getContext().authentication.credentials,
            userDetails.authorities
        )
    }
}
