/*
 * Finds and purges password reset tokens keyed by String. It uses the same rule as invite tokens:
 * a token is valid while unused and its expiresAt is not before the given time.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Qualifier("ralraro.PasswordResetTokenRepository")
interface PasswordResetTokenRepository : CrudRepository<PasswordResetToken, String> {

    @Query("""
                SELECT t FROM
                    PasswordResetToken t
                WHERE
                    t.token = :token AND
                    t.used = false AND
                    t.expiresAt >= :now
                """)
    /**
     * Returns null for unknown, used or expired tokens alike, so the caller cannot tell which case
     * applied. Expiry exactly equal to now still counts as valid.
     */
    fun findValidByToken(
        @Param("token") token: String,
        @Param("now") now: DateTime = DateTime.now()
    ): PasswordResetToken?

    @Modifying
    @Transactional
    @Query("""
                DELETE FROM PasswordResetToken t
                WHERE
                    t.expiresAt < :now
                """)
    /**
     * Bulk delete of every row strictly past expiry, used or not, returning the count removed.
     * Used tokens that have not yet expired stay until a later call.
     */
    fun deleteExpired(
        @Param("now") now: DateTime = DateTime.now()
    ): Int
}
