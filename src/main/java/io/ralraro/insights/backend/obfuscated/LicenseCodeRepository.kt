/*
 * Looks up and clears license codes, sorting them by whether usedAt is set and whether expiresAt
 * is still at or after the given moment. Valid unused codes are found by code alone. Used ones
 * come back with their license preloaded. Expired unused codes are deleted in bulk, while used
 * ones are kept.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.LicenseCodeRepository")
interface LicenseCodeRepository : CrudRepository<LicenseCode, Long> {

    /**
     * Validity includes the expiry instant itself, and now defaults to the current time on each
     * call.
     */
    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.usedAt IS NULL AND lc.expiresAt >= :now")
    fun findUnusedUnexpiredByCode(
        @Param("code") code: String,
        @Param("now") now: DateTime = DateTime.now()
    ): LicenseCode?

    @Query(
        """
        SELECT lc
        FROM LicenseCode lc
        LEFT JOIN FETCH lc.license l
        LEFT JOIN FETCH l.generatedBy
        WHERE lc.code = :code
          AND lc.usedAt IS NOT NULL
          AND lc.expiresAt >= :now
        """
    )
    /**
     * The left fetch joins load the license and its generatedBy in the same query, and they still
     * return a used code that has no license.
     */
    fun findUsedUnexpiredByCode(
        @Param("code") code: String,
        @Param("now") now: DateTime = DateTime.now()
    ): LicenseCode?

    @Query("SELECT lc FROM LicenseCode lc WHERE lc.user = :user")
    fun findByUser(@Param("user") user: User): List<LicenseCode>

    @Query("SELECT lc FROM LicenseCode lc WHERE lc.code = :code AND lc.user = :user AND lc.organization = :organization")
    fun findByCodeUserOrganization(
        @Param("code") code: String,
        @Param("user") user: User,
        @Param("organization") organization: Organization
    ): LicenseCode?

    @Modifying
    @Query("DELETE FROM LicenseCode lc WHERE lc.usedAt IS NULL AND lc.expiresAt < :now")
    fun deleteExpiredUnused(@Param("now") now: DateTime = DateTime.now())
}
