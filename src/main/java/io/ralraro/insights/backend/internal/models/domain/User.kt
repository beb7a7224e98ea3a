/*
 * Persisted user account with its organization memberships, which are loaded eagerly with the
 * user.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.FetchType
import jakarta.persistence.Id
import jakarta.persistence.OneToMany
import jakarta.persistence.Table
import org.joda.time.DateTime
import java.util.UUID

@Entity
@Table(name = "user")
class User(
    @Id
    val id: String = UUID.randomUUID().toString(),
    val email: String = "",
    encodedPassword: String? = null,
    var isSuperAdmin: Boolean = false,
    var verifiedAt: DateTime? = null,
    var createdTs: DateTime = DateTime.now(),
) {
    /**
     * Seeded from the constructor's encodedPassword and mutable afterwards.
     */
    var password: String? = encodedPassword

    @OneToMany(mappedBy = "user", fetch = FetchType.EAGER)
    var memberships: MutableList<OrgMembership> = mutableListOf()

    /**
     * Returns the first membership whose organization id matches, or null when there is none.
     */
    fun membershipFor(orgId: String): OrgMembership? = memberships.firstOrNull { it.organization.id == orgId }
}
