/*
 * Manages password reset tokens kept in the token repository. A new token is saved with an expiry,
 * and an email carrying it is queued in the same transaction. Later lookups accept only tokens
 * that the repository reports as valid, and a consumed token is flagged as used. Expired rows are
 * removed in bulk on request.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.joda.time.Duration
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.PasswordResetTokenService")
class PasswordResetTokenService(
    private val tokenRepository: PasswordResetTokenRepository,
    private val emailSender: OutboundEmailService
) {
    private val log = LoggerFactory.getLogger(javaClass)

    /**
     * Expiry is creation time plus validity, so the default gives a token that lapses ten minutes
     * after it is made. The email carries the same validity, so it states the same window.
     */
    @Transactional
    fun createToken(user: User, validity: Duration = Duration.standardMinutes(10)): PasswordResetToken {
        val now = DateTime.now()
        val expiresAt = now.plus(validity)
        val token = PasswordResetToken(
            user = user,
            expiresAt = expiresAt
        )

        // The email is queued only after save returns. Its token string is read from the instance
        // passed to save, not from the returned one.
        return tokenRepository.save(token).also {
            emailSender.queuePasswordResetEmail(
                PasswordResetEmailData(
                    user.email,
                    token.token,
                    validity
                )
            )
        }
    }

    fun findValidToken(tokenValue: String): PasswordResetToken {
        // A null from the repository becomes InvalidTokenException, so callers never receive null.
        return tokenRepository.findValidByToken(tokenValue) ?: throw InvalidTokenException("The token is invalid or has expired!")
    }

    @Transactional
    fun markUsed(token: PasswordResetToken) {
        token.used = true
        tokenRepository.save(token)
    }

    @Transactional
    fun deleteExpiredTokens() {
        log.info("Deleting expired password reset tokens")
        tokenRepository.deleteExpired()
    }
}
