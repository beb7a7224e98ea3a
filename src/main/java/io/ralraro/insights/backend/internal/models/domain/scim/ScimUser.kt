package io.ralraro.insights.backend.internal.models.domain.scim

import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.JoinTable
import jakarta.persistence.ManyToMany
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID

/** A user provisioned by the organization's identity provider, linked to an insights user. */
@Entity
@Table(name = "scim_user")
class ScimUser(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    var externalId: String? = null,
    var userName: String,
    var active: Boolean = true,
    @ManyToOne
    @JoinColumn(name = "user_id")
    var user: User? = null,
)

/** A provisioned group; its mapping gives its members a role and identity type in the organization. */
@Entity
@Table(name = "scim_group")
class ScimGroup(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    var displayName: String,
    @Enumerated(EnumType.STRING)
    var insightsRole: Role? = null,
    @Enumerated(EnumType.STRING)
    var insightsIdentityType: IdentityType? = null,
    @ManyToMany
    @JoinTable(name = "scim_group_member", joinColumns = [JoinColumn(name = "group_id")], inverseJoinColumns = [JoinColumn(name = "scim_user_id")])
    var members: MutableSet<ScimUser> = mutableSetOf(),
)
