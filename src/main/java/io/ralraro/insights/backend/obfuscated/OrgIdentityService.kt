/*
 * Manages each organization's identity settings: SSO configuration (SAML or OIDC) and a SCIM
 * bearer token. Saved SSO settings are turned into relying-party or client registrations keyed by
 * organization id, and those are added to two registration stores. Registrations are removed
 * before a save and re-added only for a config whose resolved type and required fields allow it.
 * On application start, the stores are rebuilt from every organization that has a config. SCIM
 * tokens are issued as "<tokenId>.<secret>", with only a hash of the secret stored, and are
 * checked later by looking up the id and matching the secret against that hash.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgIdentityConfig
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.dtos.sso.OrgIdentityConfigRequest
import io.ralraro.insights.backend.internal.models.dtos.sso.SSOType
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.opensaml.security.x509.X509Support
import org.slf4j.LoggerFactory
import org.springframework.boot.context.event.ApplicationReadyEvent
import org.springframework.context.event.EventListener
import org.springframework.core.env.Environment
import org.springframework.security.crypto.password.PasswordEncoder
import org.springframework.security.oauth2.client.registration.ClientRegistrations
import org.springframework.security.saml2.core.Saml2X509Credential
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * Registrations use the organization id as their registration id, so removeRegistrations can drop
 * an organization's SAML and OIDC entries without knowing which type was active.
 */
@Service
class OrgIdentityService(
    private val organizationService: OrganizationService,
    private val samlRegistrations: SamlRegistrationRepository,
    private val oidcRegistrations: OAuthClientRepository,
    private val environment: Environment,
    private val passwordEncoder: PasswordEncoder,
) {
    private val logger = LoggerFactory.getLogger(OrgIdentityService::class.java)
    /**
     * One shared generator, used only to produce SCIM token secrets.
     */
    private val secureRandom = SecureRandom()

    /**
     * Injected by JPA and used only to flush the detach of an old config in
     * replaceOrgIdentityConfig.
     */
    @PersistenceContext
    private lateinit var entityManager: EntityManager

    @Transactional
    fun saveConfig(orgId: String, request: OrgIdentityConfigRequest): OrgIdentityConfig? {
        val organization = organizationService.getById(orgId)
        val existing = organization.orgIdentityConfig

        // Existing registrations are dropped first, so a request that switches type or turns SSO
        // off does not leave a stale registration in memory.
        removeRegistrations(organization.id)

        val config = request.toOrgIdentityConfig(organization, existing)
        replaceOrgIdentityConfig(organization, config)

        // A null config, or a type other than SAML or OIDC, leaves the organization with no
        // registration after the removal above.
        when (config?.resolvedSsoType()) {
            SSOType.SAML -> registerSaml(organization, config)
            SSOType.OIDC -> registerOidc(organization, config)
            else -> {}
        }

        return config
    }

    private fun replaceOrgIdentityConfig(organization: Organization, config: OrgIdentityConfig?) {
        // Unlinking the old config and flushing writes that change to the database before the new
        // config is attached, instead of letting both changes go out in a single flush at commit.
        if (organization.orgIdentityConfig != null) {
            organization.orgIdentityConfig = null
            organizationService.save(organization)
            entityManager.flush()
        }
        organization.orgIdentityConfig = config
        organizationService.save(organization)
    }

    fun findIdentityConfig(orgId: String): OrgIdentityConfig? {
        return organizationService.getById(orgId).orgIdentityConfig
    }

    @Transactional(readOnly = true)
    fun requireIdentityConfig(orgId: String): OrgIdentityConfig {
        // Unlike findIdentityConfig, a missing config is treated as an error here rather than
        // returned as null.
        return organizationService.getById(orgId).orgIdentityConfig ?: throw InvalidTokenException("SCIM tenant config not found")
    }

    @Transactional
    fun issueScimToken(orgId: String, enabled: Boolean = true, timestamp: Instant = Instant.now()): ScimTokenResult {
        val organization = organizationService.getById(orgId)
        // An organization with no config gets a fresh one, so a token can be issued before any SSO
        // settings exist.
        val config = organization.orgIdentityConfig ?: OrgIdentityConfig(organization = organization)
        val tokenId = UUID.randomUUID().toString()
        val tokenSecret = generateRandomToken()
        // Only the encoded hash is stored; the plain secret leaves this method once, inside the
        // returned token.
        val tokenHash = passwordEncoder.encode(tokenSecret)

        config.scimEnabled = enabled
        config.scimTokenId = tokenId
        config.scimTokenHash = tokenHash
        config.scimTokenLastRotatedTs = timestamp
        config.updatedTs = timestamp
        organization.orgIdentityConfig = config
        organizationService.save(organization)

        logger.info("Issued SCIM token for organization {} with enabled={}", organization.id, enabled)
        return ScimTokenResult(
            orgId = organization.id,
            tokenId = tokenId,
            token = "$tokenId.$tokenSecret",
            enabled = enabled,
        )
    }

    @Transactional
    fun updateScimEnabled(orgId: String, enabled: Boolean, timestamp: Instant = Instant.now()): OrgIdentityConfig {
        val organization = organizationService.getById(orgId)
        // As in issueScimToken, a missing config is created on demand, so this call never fails
        // for lack of one.
        val config = organization.orgIdentityConfig ?: OrgIdentityConfig(organization = organization)

        config.scimEnabled = enabled
        config.updatedTs = timestamp
        organization.orgIdentityConfig = config
        organizationService.save(organization)
        return config
    }

    @Transactional
    fun revokeScimToken(orgId: String, timestamp: Instant = Instant.now()): OrgIdentityConfig {
        val organization = organizationService.getById(orgId)
        val config = organization.orgIdentityConfig ?: throw InvalidTokenException("SCIM tenant config not found")
        // Revoking requires both the id and the hash to be present; a half-set token is rejected
        // as not configured.
        if (config.scimTokenId.isNullOrBlank() || config.scimTokenHash.isNullOrBlank()) {
            throw InvalidRequestException("SCIM token is not configured for organization")
        }

        config.clearScimToken()
        config.scimEnabled = false
        config.updatedTs = timestamp
        organizationService.save(organization)
        return config
    }

    @Transactional(readOnly = true)
    fun authenticateScimToken(bearerHeader: String): ScimAuthResult {
        val token = extractBearerToken(bearerHeader) ?: throw InvalidRequestException("Missing SCIM bearer token")
        // Token has the form "<tokenId>.<secret>"
        val parts = token.split('.', limit = 2)
        if (parts.size != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            throw InvalidRequestException("Invalid SCIM token format")
        }

        val tokenId = parts[0]
        val secret = parts[1]
        // The id part alone selects the organization; the secret is then checked against that
        // organization's stored hash.
        val organization = organizationService.findByScimTokenId(tokenId)
            ?: throw InvalidTokenException("SCIM token not found or disabled")
        val config = organization.orgIdentityConfig ?: throw InvalidTokenException("SCIM token not configured for organization")
        val tokenHash = config.scimTokenHash ?: throw InvalidTokenException("SCIM token not configured for organization")
        if (!passwordEncoder.matches(secret, tokenHash)) {
            // A wrong secret produces the same message as an unknown id, so a caller cannot tell
            // which of the two failed.
            throw InvalidTokenException("SCIM token not found or disabled")
        }

        return ScimAuthResult(organization.id)
    }

    @EventListener(ApplicationReadyEvent::class)
    fun registerSsoConfigurations() {
        logger.info("Registering SSO configurations from database")
        organizationService.findAllWithIdentityConfig()
            .forEach { organization ->
                val config = organization.orgIdentityConfig
                when (config?.resolvedSsoType()) {
                    SSOType.SAML -> registerSaml(organization, config)
                    SSOType.OIDC -> registerOidc(organization, config)
                    else -> {}
                }
            }
    }

    private fun registerSaml(organization: Organization, config: OrgIdentityConfig?) {
        // SAML needs SSO switched on plus a metadata URL, an SP entity id and an IdP entity id. If
        // any is missing or blank, the method returns without registering anything.
        if (config?.ssoEnabled != true || config.metadataUrl.isNullOrBlank() || config.spEntityId.isNullOrBlank() || config.idpEntityId.isNullOrBlank()) {
            return
        }

        try {
            // A missing app.public-base-url property throws here; the outer catch logs it and no
            // registration is added.
            val appBaseUrl = environment.getProperty("app.public-base-url")!!
            val metadataUrl = config.metadataUrl ?: return
            val spEntityId = config.spEntityId ?: return
            val idpEntityId = config.idpEntityId ?: return

            val builder = RelyingPartyRegistrations.fromMetadataLocation(metadataUrl)
                .entityId(spEntityId)
                .registrationId(organization.id)
                .assertionConsumerServiceLocation("$appBaseUrl/login/saml2/sso/${organization.id}")

            if (!config.certificate.isNullOrBlank()) {
                // A certificate that fails to decode is logged and skipped. The registration is
                // then built from the metadata alone rather than aborted.
                try {
                    // The stored value may be a full PEM block or bare Base64; both reach the
                    // decoder as bare Base64.
                    val certificate = X509Support.decodeCertificate(stripCertificateHeaders(config.certificate!!))
                    val signingCredential = Saml2X509Credential.verification(certificate)
                    builder.assertingPartyMetadata { assertingParty ->
                        assertingParty.entityId(idpEntityId)
                        assertingParty.verificationX509Credentials { credentials ->
                            credentials.add(signingCredential)
                        }
                    }
                    logger.info("Using certificate from database for IdP verification for organization: ${organization.id}")
                } catch (e: Exception) {
                    logger.error("Failed to use certificate from database, falling back to metadata", e)
                }
            } else {
                logger.info("No certificate in database, using metadata URL for IdP details for organization: ${organization.id}")
            }

            val registration = builder.build()
            samlRegistrations.addRegistration(registration)

            logger.info("Registered SAML configuration for organization: ${organization.id}")
        } catch (e: Exception) {
            logger.error("Failed to register SAML configuration for organization: ${organization.id}", e)
        }
    }

    private fun registerOidc(organization: Organization, config: OrgIdentityConfig?) {
        // OIDC needs SSO switched on plus a discovery URL, a client id and a client secret. If any
        // is blank, the method registers nothing.
        if (config?.ssoEnabled != true || config.discoveryUrl.isNullOrBlank() || config.clientId.isNullOrBlank() || config.clientSecret.isNullOrBlank()) {
            return
        }

        try {
            val discoveryUrl = config.discoveryUrl ?: return
            val clientId = config.clientId ?: return
            val clientSecret = config.clientSecret ?: return
            // Commas and spaces both separate scopes, so "openid, profile email" becomes {openid,
            // profile, email}; empty pieces and duplicates are dropped.
            val scopes = config.scopes.orEmpty()
                .split(",", " ")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .toSet()

            val builder = ClientRegistrations.fromIssuerLocation(discoveryUrl)
                .registrationId(organization.id)
                .clientId(clientId)
                .clientSecret(clientSecret)

            // An empty scope set leaves the builder's scope setting from discovery unchanged.
            if (scopes.isNotEmpty()) {
                builder.scope(scopes)
            }

            val registration = builder.build()
            oidcRegistrations.addRegistration(registration)

            logger.info("Registered OIDC configuration for organization: ${organization.id}")
        } catch (e: Exception) {
            logger.error("Failed to register OIDC configuration for organization: ${organization.id}", e)
        }
    }

    private fun removeRegistrations(orgId: String) {
        samlRegistrations.removeRegistration(orgId)
        oidcRegistrations.removeRegistration(orgId)
    }

    private fun extractBearerToken(header: String): String? {
        val prefix = "Bearer "
        // The prefix match ignores case, so "bearer xyz" is accepted, but "Bearer" with no
        // following space returns null.
        if (!header.startsWith(prefix, ignoreCase = true)) {
            return null
        }
        // Surrounding whitespace is trimmed, and a prefix with nothing after it yields null, which
        // authenticateScimToken reports as a missing token.
        return header.substring(prefix.length).trim().ifBlank { null }
    }

    private fun generateRandomToken(length: Int = 32): String {
        val bytes = ByteArray(length)
        secureRandom.nextBytes(bytes)
        // With the default length, 32 random bytes encode to 43 characters (ceil(256 / 6)) with no
        // padding. The URL-safe alphabet contains no dot, which keeps the id/secret separator
        // unambiguous.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Removes the PEM BEGIN and END lines and every whitespace character, including line breaks,
     * leaving one continuous Base64 string.
     */
    private fun stripCertificateHeaders(certBase64: String): String {
        return certBase64
            .replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "")
            .replace(Regex("\\s+"), "")
    }
}
