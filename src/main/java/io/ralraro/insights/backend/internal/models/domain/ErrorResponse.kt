/*
 * Builds error bodies for security failures: a status code, a reason text, the exception message
 * and a timestamp taken when the object is created.
 */
package io.ralraro.insights.backend.internal.models.domain

import org.springframework.http.HttpStatus
import org.springframework.security.access.AccessDeniedException
import org.springframework.security.core.AuthenticationException
import java.time.Instant

data class ErrorResponse(
    val status: Int,
    val error: String,
    val message: String?,
    val timestamp: Instant = Instant.now(),
) {
    companion object {
        /**
         * Yields status 401 with the standard Unauthorized reason phrase.
         */
        fun fromAuthException(exception: AuthenticationException) =
            ErrorResponse(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.reasonPhrase, exception.message)

        /**
         * Yields 403 like an access denial, but with a fixed CSRF error text in place of the
         * reason phrase.
         */
        fun fromMissingOrInvalidCsrfToken(exception: AccessDeniedException) =
            ErrorResponse(HttpStatus.FORBIDDEN.value(), "Missing or invalid CSRF token", exception.message)

        fun fromAccessDeniedException(exception: AccessDeniedException) =
            ErrorResponse(HttpStatus.FORBIDDEN.value(), HttpStatus.FORBIDDEN.reasonPhrase, exception.message)
    }
}
