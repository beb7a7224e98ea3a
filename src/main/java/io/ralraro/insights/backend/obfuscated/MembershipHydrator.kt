/*
 * Loads the org's groups that have a role, then visits the chosen SCIM users. A user is skipped
 * unless it is active, linked to a user and a member of at least one such group. The user's
 * membership is created or corrected to the strongest group's role and identity type. The result
 * reports how many users qualified and how many changes were made.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Service

/**
 * Derives memberships from SCIM data: each active, linked SCIM user gets the strongest role of
 * its mapped groups, with that group's identity type; users of no mapped group keep theirs.
 */
@Service
class MembershipHydrator(
    @PersistenceContext private val entityManager: EntityManager,
    private val scimUserRepository: ScimUserRepository,
    private val membershipRepository: OrgMembershipRepository,
    private val organizationService: OrganizationService,
) {
    /**
     * Hydrates every SCIM user of the org.
     */
    fun hydrateOrganization(orgId: String): ScimMembershipHydrationResult =
        hydrate(orgId, scimUserRepository.findIdsByOrgId(orgId).map { it.toString() }.toSet())

    /**
     * Each id must be a UUID string; otherwise UUID.fromString throws IllegalArgumentException.
     */
    fun hydrateUsers(orgId: String, scimUserIds: Set<String>): ScimMembershipHydrationResult = hydrate(orgId, scimUserIds)

    private fun hydrate(orgId: String, scimUserIds: Set<String>): ScimMembershipHydrationResult {
        // Groups without an insightsRole are ignored, so their members get no role from them.
        val groups = entityManager.createQuery(
            "SELECT g FROM ScimGroup g WHERE g.organization.id = :orgId AND g.insightsRole IS NOT NULL", ScimGroup::class.java
        ).setParameter("orgId", orgId).resultList
        val organization = organizationService.getById(orgId)
        var processed = 0
        var updated = 0
        scimUserRepository.findByOrgIdAndIdIn(orgId, scimUserIds.map(java.util.UUID::fromString)).forEach { scimUser ->
            val user = scimUser.user?.takeIf { scimUser.active } ?: return@forEach
            // A lower index in ROLE_STRENGTH wins, so a user in both an ORG_ADMIN group and a USER
            // group gets ORG_ADMIN.
            val group = groups.filter { scimUser in it.members }.minByOrNull { ROLE_STRENGTH.indexOf(it.insightsRole) } ?: return@forEach
            // Counts each user who has at least one mapped group.
            processed++
            val membership = membershipRepository.findByUserIdAndOrgId(user.id, orgId)
                ?: organizationService.addMember(user, organization, group.insightsRole!!).also { updated++ }
            // A group with no identity type falls back to SCIM_IDENTITY.
            val identityType = group.insightsIdentityType ?: IdentityType.SCIM_IDENTITY
            // Saves only on a real change, so a second run over unchanged data reports no updates
            // from this step.
            if (membership.role != group.insightsRole || membership.identityType != identityType) {
                membership.role = group.insightsRole!!
                membership.identityType = identityType
                membershipRepository.save(membership)
                updated++
            }
        }
        return ScimMembershipHydrationResult(orgId, processed, updated)
    }

    companion object {
        /**
         * Strongest role first, as ordered for the minByOrNull above.
         */
        val ROLE_STRENGTH = listOf(Role.ORG_ADMIN, Role.USER)
    }
}
