/*
 * Links a user to an organization with a role and an identity type, defaulting to USER and
 * HUMAN_IDENTITY.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * Role and identity type are stored by name, so renaming a constant would leave rows already
 * stored unreadable.
 */
@Entity
@Table(name = "org_membership")
class OrgMembership(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    @ManyToOne
    @JoinColumn(name = "user_id")
    val user: User,
    @Enumerated(EnumType.STRING)
    var role: Role = Role.USER,
    @Enumerated(EnumType.STRING)
    var identityType: IdentityType = IdentityType.HUMAN_IDENTITY,
    var createdTs: Instant = Instant.now(),
)

/**
 * InsightsUserDetails turns each of these roles into an authority named ROLE_ followed by the
 * constant name.
 */
enum class Role { USER, ORG_ADMIN, SUPER_ADMIN }

enum class IdentityType { HUMAN_IDENTITY, SCIM_IDENTITY }
