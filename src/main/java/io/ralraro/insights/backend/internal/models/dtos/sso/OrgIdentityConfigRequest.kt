/*
 * Request body for an organization's SSO settings. toOrgIdentityConfig turns it into a new config
 * entity.
 */
package io.ralraro.insights.backend.internal.models.dtos.sso

import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import java.time.Instant

data class OrgIdentityConfigRequest(
    val ssoEnabled: Boolean,
    val ssoType: SSOType? = null,
    val metadataUrl: String? = null,
    val spEntityId: String? = null,
    val idpEntityId: String? = null,
    val certificate: String? = null,
    val discoveryUrl: String? = null,
    val clientId: String? = null,
    val clientSecret: String? = null,
    val scopes: String? = null,
) {
    /**
     * The new config keeps the existing SCIM token; with SSO off and no SCIM, the organization
     * needs no config and null is returned.
     */
    fun toOrgIdentityConfig(organization: Organization, existing: OrgIdentityConfig?): OrgIdentityConfig? {
        // Example: SSO off with SCIM enabled still builds a config, while SSO off with no existing
        // config returns null.
        if (!ssoEnabled && existing?.scimEnabled != true) return null
        // Every SSO field is taken from the request as given, nulls included, so fields the
        // request omits are null in the new config. The SCIM flag, token id, hash and rotation
        // time are copied from existing, and updatedTs is set to now.
        return OrgIdentityConfig(
            organization = organization, ssoEnabled = ssoEnabled, ssoType = ssoType, metadataUrl = metadataUrl,
            spEntityId = spEntityId, idpEntityId = idpEntityId, certificate = certificate, discoveryUrl = discoveryUrl,
            clientId = clientId, clientSecret = clientSecret, scopes = scopes, scimEnabled = existing?.scimEnabled ?: false,
            scimTokenId = existing?.scimTokenId, scimTokenHash = existing?.scimTokenHash,
            scimTokenLastRotatedTs = existing?.scimTokenLastRotatedTs, updatedTs = Instant.now(),
        )
    }
}
