/*
 * Id lookups throw instead of returning empty, while the SCIM token lookup returns null when
 * nothing matches. Adding a member looks for an existing membership first. Otherwise it saves the
 * new membership, links it to the user and records its history, all in one transaction.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Organization lookups that fail on a missing organization, and adding members to one.
 */
@Service
class OrganizationService(
    private val organizationRepository: OrganizationRepository,
    private val membershipRepository: OrgMembershipRepository,
    private val membershipLifecycleService: OrgMembershipLifecycleService,
) {
    /**
     * findById gives an Optional, and an absent organization becomes InvalidRequestException
     * naming the id.
     */
    fun getById(orgId: String): Organization =
        organizationRepository.findById(orgId).orElseThrow { InvalidRequestException("Organization not found: $orgId") }

    fun save(organization: Organization): Organization = organizationRepository.save(organization)

    fun findByScimTokenId(tokenId: String): Organization? = organizationRepository.findByScimTokenId(tokenId)

    fun findAllWithIdentityConfig(): List<Organization> =
        organizationRepository.findAll().filter { it.orgIdentityConfig != null }

    /**
     * Returns the existing membership when the user already belongs to the organization.
     */
    @Transactional
    fun addMember(user: User, organization: Organization, role: Role): OrgMembership {
        // An existing membership is returned as stored and the role argument is ignored, so
        // repeated calls save nothing and record no history.
        membershipRepository.findByUserIdAndOrgId(user.id, organization.id)?.let { return it }
        val membership = membershipRepository.save(OrgMembership(organization = organization, user = user, role = role))
        // Keeps the passed user object's memberships in step with the saved row without reloading
        // it.
        user.memberships.add(membership)
        membershipLifecycleService.recordMembershipHistory(membership)
        return membership
    }
}
