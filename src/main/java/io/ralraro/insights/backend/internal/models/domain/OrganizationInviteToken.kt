/*
 * Maps an invitation of a user to an organization with the role to grant; the token string itself
 * is the primary key.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.joda.time.DateTime
import java.util.UUID

/**
 * Defaults are a random UUID token, role USER, expiry seven days after creation, and not yet used.
 */
@Entity
@Table(name = "org_invite_token")
class OrganizationInviteToken(
    @Id
    val token: String = UUID.randomUUID().toString(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    @ManyToOne
    @JoinColumn(name = "user_id")
    val user: User,
    @Enumerated(EnumType.STRING)
    val targetRole: Role = Role.USER,
    val expiresAt: DateTime = DateTime.now().plusDays(7),
    var used: Boolean = false,
)
