/*
 * Stores an organization's single sign-on and SCIM settings: SAML fields, OIDC fields, and a SCIM
 * token kept as an id and a hash. The nullable organization reference is the owning side of the
 * one-to-one that Organization maps back through orgIdentityConfig, so that link is written from
 * here.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.dtos.sso.SSOType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * The resolved SSO type falls back to field presence: with no stored type, a non-blank metadataUrl
 * gives SAML even when a discoveryUrl is also set.
 */
@Entity
@Table(name = "org_identity_config")
class OrgIdentityConfig(
    @Id
    val id: UUID = UUID.randomUUID(),
    @OneToOne
    @JoinColumn(name = "org_id")
    var organization: Organization? = null,
    var ssoEnabled: Boolean = false,
    @Enumerated(EnumType.STRING)
    var ssoType: SSOType? = null,
    var metadataUrl: String? = null,
    var spEntityId: String? = null,
    var idpEntityId: String? = null,
    var certificate: String? = null,
    var discoveryUrl: String? = null,
    var clientId: String? = null,
    var clientSecret: String? = null,
    var scopes: String? = null,
    var scimEnabled: Boolean = false,
    var scimTokenId: String? = null,
    var scimTokenHash: String? = null,
    var scimTokenLastRotatedTs: Instant? = null,
    var updatedTs: Instant = Instant.now(),
) {
    /**
     * The stored type wins; without one, SAML fields make it SAML and OIDC fields make it OIDC.
     */
    fun resolvedSsoType(): SSOType? = ssoType
        ?: if (!metadataUrl.isNullOrBlank()) SSOType.SAML else if (!discoveryUrl.isNullOrBlank()) SSOType.OIDC else null

    /**
     * Removes only the token id and hash; scimEnabled and scimTokenLastRotatedTs keep their
     * values, so callers must change those themselves.
     */
    fun clearScimToken() {
        scimTokenId = null
        scimTokenHash = null
    }
}
