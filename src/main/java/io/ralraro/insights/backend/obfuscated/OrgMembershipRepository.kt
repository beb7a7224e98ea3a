/*
 * Queries the link rows between users and organizations, keyed by UUID, each carrying a role and a
 * creation timestamp. Read queries eagerly fetch the side of the link the caller does not filter
 * by: the organization when filtering by user, the user when filtering by organization. The bulk
 * delete removes several users from one organization in one statement.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import jakarta.transaction.Transactional
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.OrgMembershipRepository")
interface OrgMembershipRepository : CrudRepository<OrgMembership, UUID> {

    @Query(
        """
        SELECT m FROM OrgMembership m
        JOIN FETCH m.organization
        WHERE m.user.id = :userId
    """
    )
    /**
     * JOIN FETCH loads each membership's organization in the same query, so walking a user's
     * organizations needs no extra select per row.
     */
    fun findByUserId(@Param("userId") userId: String): List<OrgMembership>

    @Query(
        """
        SELECT m FROM OrgMembership m
        JOIN FETCH m.user
        WHERE m.organization.id = :orgId
    """
    )
    /**
     * Loads each member's user up front. The order of results is not specified.
     */
    fun findByOrgIdWithUsers(@Param("orgId") orgId: String): List<OrgMembership>

    @Query(
        """
        SELECT m FROM OrgMembership m
        JOIN FETCH m.user
        WHERE m.organization.id = :orgId
        ORDER BY m.createdTs ASC
    """
    )
    /**
     * Same rows as findByOrgIdWithUsers, but the oldest membership comes first. When the list is
     * non-empty, element 0 is the earliest member.
     */
    fun findByOrgIdOrderedByCreated(@Param("orgId") orgId: String): List<OrgMembership>

    /**
     * Returns null when the user is not a member. More than one match would make the single-result
     * query throw.
     */
    @Query("SELECT m FROM OrgMembership m WHERE m.user.id = :userId AND m.organization.id = :orgId")
    fun findByUserIdAndOrgId(@Param("userId") userId: String, @Param("orgId") orgId: String): OrgMembership?

    @Query("SELECT COUNT(m) FROM OrgMembership m WHERE m.organization.id = :orgId AND m.role = :role")
    fun countByOrgIdAndRole(
        @Param("orgId") orgId: String,
        @Param("role") role: Role
    ): Long

    /**
     * Matches on the organization entity rather than its id and returns the number of rows
     * removed. Unlike endMemberships, it neither flushes before nor clears the persistence context
     * after. Membership entities already loaded may therefore still appear present.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM OrgMembership m WHERE m.organization = :organization AND m.user.id IN :userIds")
    fun deleteByOrganizationAndUserIds(
        @Param("organization") organization: Organization,
        @Param("userIds") userIds: List<String>
    ): Int

    /**
     * Projects the organization of each membership of the user. There is no DISTINCT, so two
     * memberships in the same organization would list it twice.
     */
    @Query("SELECT m.organization FROM OrgMembership m WHERE m.user = :user")
    fun findOrganizationsByUser(@Param("user") user: User): List<Organization>
}
