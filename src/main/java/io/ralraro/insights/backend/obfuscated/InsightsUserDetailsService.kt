/*
 * Adapts the user store to Spring Security's UserDetailsService. A lookup by email becomes an
 * InsightsUserDetails that carries the user's org memberships and whether SSO applies to the
 * email's domain. loadUserByUsername gathers the memberships and the SSO flag, then delegates
 * construction to the companion UserDetailsFactory. Its buildDetails can also default the
 * memberships from the user itself.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.MembershipSummary
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.hasSsoEnabled
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.core.userdetails.UserDetails
import org.springframework.security.core.userdetails.UserDetailsService
import org.springframework.stereotype.Service

@Service
@Qualifier("ralraro.InsightsUserDetailsService")
class InsightsUserDetailsService(
    private val userRepository: UserRepository,
    private val organizationRepository: OrganizationRepository,
) : UserDetailsService {
    override fun loadUserByUsername(email: String): UserDetails {
        // An unknown email raises InvalidTokenException rather than returning anything.
        val user = userRepository.findByEmail(email) ?: throw InvalidTokenException("User not found with email: $email")
        val domain = email.substringAfter("@")
        val ssoEnabled = hasSsoEnabled(organizationRepository.findSsoOrgByEmailDomain(domain))

        // Super admins get a membership summary for every organization
        val memberships = if (user.isSuperAdmin) {
            // Every organization is listed with role SUPER_ADMIN and HUMAN_IDENTITY, and the
            // user's own memberships are ignored.
            organizationRepository.findAll().map {
                MembershipSummary(it.id, it.name, Role.SUPER_ADMIN, IdentityType.HUMAN_IDENTITY)
            }
        } else {
            user.memberships.map {
                MembershipSummary(it.organization.id, it.organization.name, it.role, it.identityType)
            }
        }

        return UserDetailsFactory.buildDetails(
            user = user,
            memberships = memberships,
            ssoEnabled = ssoEnabled
        )
    }

    companion object UserDetailsFactory {
        /**
         * Builds details from the user's own memberships only, without the every-organization
         * expansion that loadUserByUsername gives super admins.
         */
        fun buildDetailsFromUser(
            user: User,
            ssoEnabled: Boolean
        ): InsightsUserDetails = buildDetails(
            user = user,
            ssoEnabled = ssoEnabled
        )

        /**
         * The default memberships argument is evaluated on each call that omits it, and whichever
         * list is used is copied into a new mutable list for InsightsUserDetails.
         */
        fun buildDetails(
            user: User,
            memberships: List<MembershipSummary> = user.memberships.map {
                MembershipSummary(
                    id = it.organization.id,
                    name = it.organization.name,
                    role = it.role,
                    identityType = it.identityType
                )
            },
            ssoEnabled: Boolean
        ): InsightsUserDetails = InsightsUserDetails(
            id = user.id,
            email = user.email,
            password = user.password,
            memberships = memberships.toCollection(mutableListOf()),
            isSuperAdmin = user.isSuperAdmin,
            ssoEnabled = ssoEnabled,
        )
    }
}
