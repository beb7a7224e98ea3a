/*
 * Looks up and purges organization invite tokens keyed by a String id. A token counts as valid
 * only while it is unused and its expiry is not before the supplied time. deleteExpired removes
 * rows strictly past expiry, so at any one instant an unused token is either findable as valid or
 * deletable, never both.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Repository
@Qualifier("ralraro.OrgInviteTokenRepository")
interface OrganizationInviteTokenRepository : CrudRepository<OrganizationInviteToken, String> {

    @Query("""
                SELECT t FROM 
                    OrganizationInviteToken t 
                WHERE 
                    t.token = :token AND 
                    t.used = false AND 
                    t.expiresAt >= :now
                """)
    /**
     * Returns null for an unknown, used or expired token alike. A token expiring exactly at now
     * still counts as valid. When a Kotlin caller omits now, the default is computed on each call.
     */
    fun findValidByToken(
        @Param("token") token: String,
        @Param("now") now: DateTime = DateTime.now()
    ): OrganizationInviteToken?

    @Query("""
            SELECT t FROM OrganizationInviteToken t
            JOIN FETCH t.user u
            WHERE t.organization.id = :orgId
              AND t.used = false
        """)
    /**
     * JOIN FETCH loads each token's user in the same query, so reading the user afterwards needs
     * no further select. Expiry is not checked, so expired but unused tokens are included.
     */
    fun findUnusedByOrgId(@Param("orgId") orgId: String): List<OrganizationInviteToken>


    @Modifying
    @Transactional
    @Query("""
                DELETE FROM OrganizationInviteToken t 
                WHERE 
                    t.expiresAt < :now
                """)
    /**
     * This is a bulk JPQL delete that returns the number of rows removed. Entities already loaded
     * in the persistence context are not updated by it. Used tokens that have not yet expired stay
     * until a later call.
     */
    fun deleteExpired(
        @Param("now") now: DateTime = DateTime.now()
    ): Int
}
