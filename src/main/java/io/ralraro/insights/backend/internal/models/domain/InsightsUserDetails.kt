/*
 * Carries the signed-in user for Spring Security: the e-mail serves as username, and authorities
 * come either from the super-admin flag alone or from the roles of the user's memberships.
 */
package io.ralraro.insights.backend.internal.models.domain

import com.fasterxml.jackson.annotation.JsonIgnore
import org.springframework.security.core.GrantedAuthority
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.UserDetails

data class MembershipSummary(
    val id: String,
    val name: String,
    val role: Role,
    val identityType: IdentityType,
)

data class InsightsUserDetails(
    val id: String,
    val email: String,
    private val password: String?,
    val memberships: MutableList<MembershipSummary>,
    val isSuperAdmin: Boolean,
    val ssoEnabled: Boolean,
) : UserDetails {
    val isViaSSO: Boolean get() = ssoEnabled

    /**
     * A super admin gets only ROLE_SUPER_ADMIN. Otherwise each distinct membership role gives one
     * authority, so memberships as USER, USER and ORG_ADMIN yield ROLE_USER and ROLE_ORG_ADMIN.
     */
    override fun getAuthorities(): Collection<GrantedAuthority> =
        (if (isSuperAdmin) listOf(Role.SUPER_ADMIN) else memberships.map { it.role }).distinct()
            .map { SimpleGrantedAuthority("ROLE_${it.name}") }

    // Never written as JSON, neither to a client nor into the session.
    @JsonIgnore
    override fun getPassword(): String? = password

    override fun getUsername(): String = email
}
