/*
 * Maps an organization whose identity config is saved along with it and deleted when detached from
 * it.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.CascadeType
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import java.util.UUID

@Entity
@Table(name = "organization")
class Organization(
    @Id
    val id: String = UUID.randomUUID().toString(),
    var name: String = "",
    var minCoverageThreshold: Int = 0,
    @OneToOne(mappedBy = "organization", cascade = [CascadeType.ALL], orphanRemoval = true)
    var orgIdentityConfig: OrgIdentityConfig? = null,
) {
    /**
     * An organization without an identity config counts as having SSO disabled.
     */
    fun hasSSOEnabled(): Boolean = orgIdentityConfig?.ssoEnabled == true
}

/**
 * Also returns false for a null organization.
 */
fun hasSsoEnabled(organization: Organization?): Boolean = organization?.hasSSOEnabled() == true
