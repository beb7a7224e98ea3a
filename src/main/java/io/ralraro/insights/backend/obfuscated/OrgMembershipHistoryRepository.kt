/*
 * Records spans of a user's membership in an organization, each with a start timestamp and a
 * nullable end timestamp. A null endedTs marks a span as still open. Reads return the open spans
 * of one user in one organization, or an organization's full history. endMemberships closes open
 * spans for several users at once with a single timestamp.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgMembershipHistory
import jakarta.transaction.Transactional
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.time.Instant
import java.util.UUID

@Repository
@Qualifier("ralraro.OrgMembershipHistoryRepository")
interface OrgMembershipHistoryRepository : CrudRepository<OrgMembershipHistory, UUID> {

    @Query(
        """
        SELECT h FROM OrgMembershipHistory h
        WHERE h.organization.id = :orgId
          AND h.user.id = :userId
          AND h.endedTs IS NULL
        ORDER BY h.startedTs DESC
    """
    )
    /**
     * Returns a list, so more than one open span per user and organization is tolerated. The
     * newest start comes first, making element 0 the latest open span. An empty list means the
     * user has no open span.
     */
    fun findActiveByOrgIdAndUserId(@Param("orgId") orgId: String, @Param("userId") userId: String): List<OrgMembershipHistory>

    @Query(
        """
        SELECT h FROM OrgMembershipHistory h
        WHERE h.organization.id = :orgId
        ORDER BY h.startedTs ASC
    """
    )
    /**
     * Sorted oldest start first and includes both open and closed spans.
     */
    fun findHistoryByOrgId(@Param("orgId") orgId: String): List<OrgMembershipHistory>

    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Transactional
    @Query("""
        UPDATE OrgMembershipHistory h
        SET h.endedTs = :endedTs
        WHERE h.organization.id = :orgId
          AND h.user.id IN :userIds
          AND h.endedTs IS NULL
    """)
    /**
     * Sets endedTs on every open span of the listed users in this organization and returns how
     * many rows changed. Spans already closed keep their original end time. Pending changes are
     * flushed before the update and the persistence context is cleared after it. As a result,
     * later reads load the new end times instead of stale cached entities.
     */
    fun endMemberships(@Param("orgId") orgId: String, @Param("userIds") userIds: List<String>, @Param("endedTs") endedTs: Instant): Int
}
