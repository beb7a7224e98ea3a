/*
 * Links an e-mail domain name to an organization.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.util.UUID

/**
 * Both fields have defaults, including a null organization, so the entity can be built with no
 * arguments.
 */
@Entity
@Table(name = "organization_email_domain")
class OrganizationEmailDomain(
    @Id
    val id: UUID = UUID.randomUUID(),
    val domainName: String = "",
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization? = null,
)
