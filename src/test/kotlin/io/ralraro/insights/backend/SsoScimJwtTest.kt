/*
 * Integration tests for org identity: SAML and OIDC single sign-on registration and login, SCIM
 * bearer tokens and group-driven membership, and JWT verification against an org's configured
 * provider. A JDK HttpServer on a random loopback port acts as the identity provider. Each test
 * fills the shared pages map with the documents the application will fetch (SAML metadata, OIDC
 * discovery, JWKS, token responses) before triggering the fetch, and the server answers by exact
 * path. MockMvc drives the browser-facing redirects and callbacks, while service beans are called
 * directly for token and registration checks. Under JUnit's default per-method lifecycle, each
 * test gets its own instance and therefore its own server, which is stopped after that test.
 */
package io.ralraro.insights.backend

import com.github.kagkarlsson.scheduler.Scheduler
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jwt.JWTClaimsSet
import com.nimbusds.jwt.SignedJWT
import com.sun.net.httpserver.HttpServer
import io.ralraro.insights.backend.internal.models.domain.IdentityType
import io.ralraro.insights.backend.internal.models.domain.OrgJwtProvider
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.scim.ScimGroup
import io.ralraro.insights.backend.internal.models.domain.scim.ScimUser
import io.ralraro.insights.backend.internal.models.dtos.scim.ScimGroupMappingUpdateRequest
import io.ralraro.insights.backend.internal.models.dtos.sso.OrgIdentityConfigRequest
import io.ralraro.insights.backend.internal.models.dtos.sso.SSOType
import io.ralraro.insights.backend.obfuscated.InvalidRequestException
import io.ralraro.insights.backend.obfuscated.InvalidTokenException
import io.ralraro.insights.backend.obfuscated.JwtValidationException
import io.ralraro.insights.backend.obfuscated.LicenseKeyResolver
import io.ralraro.insights.backend.obfuscated.LicenseService
import io.ralraro.insights.backend.obfuscated.OAuthClientRepository
import io.ralraro.insights.backend.obfuscated.OrgIdentityService
import io.ralraro.insights.backend.obfuscated.OrgJwtProviderRepository
import io.ralraro.insights.backend.obfuscated.OrgJwtVerificationService
import io.ralraro.insights.backend.obfuscated.OrgMembershipRepository
import io.ralraro.insights.backend.obfuscated.OrganizationRepository
import io.ralraro.insights.backend.obfuscated.OrganizationService
import io.ralraro.insights.backend.obfuscated.SamlRegistrationRepository
import io.ralraro.insights.backend.obfuscated.ScimMembershipHydrationIntentService
import io.ralraro.insights.backend.obfuscated.ScimUserRepository
import io.ralraro.insights.backend.obfuscated.TriggerType
import io.ralraro.insights.backend.obfuscated.UserRepository
import jakarta.persistence.EntityManager
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.mock.web.MockHttpServletResponse
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get
import org.springframework.transaction.support.TransactionTemplate
import org.springframework.web.util.UriComponentsBuilder
import org.joda.time.DateTime
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date
import java.util.UUID

/**
 * AutoConfigureMockMvc supplies the MockMvc bean, so requests pass through the application's
 * filter chain and security setup without opening a real port.
 */
@SpringBootTest
@AutoConfigureMockMvc
class SsoScimJwtTest(
    @Autowired private val mockMvc: MockMvc,
    @Autowired private val scheduler: Scheduler,
    @Autowired private val entityManager: EntityManager,
    @Autowired private val transactionTemplate: TransactionTemplate,
    @Autowired private val organizationRepository: OrganizationRepository,
    @Autowired private val userRepository: UserRepository,
    @Autowired private val membershipRepository: OrgMembershipRepository,
    @Autowired private val identityService: OrgIdentityService,
    @Autowired private val samlRegistrations: SamlRegistrationRepository,
    @Autowired private val oidcRegistrations: OAuthClientRepository,
    @Autowired private val scimUserRepository: ScimUserRepository,
    @Autowired private val intentService: ScimMembershipHydrationIntentService,
    @Autowired private val providerRepository: OrgJwtProviderRepository,
    @Autowired private val verificationService: OrgJwtVerificationService,
    @Autowired private val licenseService: LicenseService,
    @Autowired private val licenseKeyResolver: LicenseKeyResolver,
    @Autowired private val organizationService: OrganizationService,
    @Autowired private val jdbcTemplate: JdbcTemplate,
) {
    /** Serves the identity provider documents that the program fetches: SAML metadata, OIDC discovery and a JWKS. */
    private val pages = mutableMapOf<String, String>()
    /**
     * Port 0 lets the OS choose a free port, and a backlog of 0 means the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A single root context receives every path. Only paths present in pages get a body; all
        // others get a 404.
        createContext("/") { exchange ->
            val body = pages[exchange.requestURI.path]?.toByteArray()
            // Only the SAML metadata ends in .xml. Discovery, JWKS and token responses are all
            // served as JSON.
            exchange.responseHeaders.add("Content-Type", if (exchange.requestURI.path.endsWith(".xml")) "application/xml" else "application/json")
            // A length of -1 tells HttpServer that no body follows, which is what a 404 needs
            // here.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            // Closing the response body stream finishes the body that the fixed content length
            // announced.
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        // The server starts while the instance is being built, so base below already has the bound
        // port.
        start()
    }
    /**
     * The actual port is read back from the bound address, because 0 was requested.
     */
    private val base = "http://127.0.0.1:${server.address.port}"

    /**
     * Stopping with a delay of 0 frees the port at once. Each per-method instance owns exactly one
     * server, so one stop per test is enough.
     */
    @AfterEach
    fun stopServer() = server.stop(0)

    private fun newOrg() = organizationRepository.save(Organization(name = "org-${UUID.randomUUID()}"))

    /**
     * Produces a throwaway one-day certificate for the SAML metadata. The same Base64 DER string
     * is embedded bare in the XML and wrapped in PEM header lines for the saved config.
     */
    private fun selfSignedCertificate(): String {
        // A 2048-bit RSA key pair is generated fresh on each call, and its private key is used
        // only to self-sign.
        val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Subject and issuer are the same name, which is what makes the certificate self-signed.
        val name = X500Name("CN=idp")
        // Serial number 1, valid from now for 86_400_000 ms, that is 24 hours.
        val holder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keyPair.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
        // The certificate is returned as Base64 of its DER encoding, without PEM armor.
        return Base64.getEncoder().encodeToString(JcaX509CertificateConverter().getCertificate(holder).encoded)
    }

    @Test
    fun `saved SAML and OIDC configs are registered, reloaded at start, and their login start redirects to the IdP`() {
        val certificate = selfSignedCertificate()
        // The metadata names the IdP entity id, its signing certificate, and a redirect-binding
        // SSO location on the local server. The SAML login start below is expected to redirect
        // there.
        pages["/saml/metadata.xml"] = """
            <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" xmlns:ds="http://www.w3.org/2000/09/xmldsig#" entityID="https://idp.example.com">
              <md:IDPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                <md:KeyDescriptor use="signing"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>$certificate</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>
                <md:SingleSignOnService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect" Location="$base/saml/sso"/>
              </md:IDPSSODescriptor>
            </md:EntityDescriptor>
        """.trimIndent()
        // The discovery document points every endpoint at the local server, and the issuer equals
        // the discovery URL, as OIDC discovery requires.
        pages["/oidc/.well-known/openid-configuration"] = """
            {"issuer":"$base/oidc","authorization_endpoint":"$base/oidc/authorize","token_endpoint":"$base/oidc/token","jwks_uri":"$base/oidc/jwks",
             "subject_types_supported":["public"],"response_types_supported":["code"],"id_token_signing_alg_values_supported":["RS256"]}
        """.trimIndent()
        val samlOrg = newOrg()
        val oidcOrg = newOrg()
        identityService.saveConfig(samlOrg.id, OrgIdentityConfigRequest(
            ssoEnabled = true, ssoType = SSOType.SAML, metadataUrl = "$base/saml/metadata.xml", spEntityId = "insights-sp", idpEntityId = "https://idp.example.com",
            certificate = "-----BEGIN CERTIFICATE-----\n$certificate\n-----END CERTIFICATE-----",
        ))
        // Scopes are given as one comma-and-space string. The assertion below expects them split
        // and trimmed into a set.
        identityService.saveConfig(oidcOrg.id, OrgIdentityConfigRequest(
            ssoEnabled = true, ssoType = SSOType.OIDC, discoveryUrl = "$base/oidc", clientId = "insights", clientSecret = "s3cret", scopes = "openid, email",
        ))

        // Removing both in-memory registrations and then calling registerSsoConfigurations shows
        // that the registrations are rebuilt from the stored configs, as they would be at start,
        // not only as a side effect of saveConfig.
        samlRegistrations.removeRegistration(samlOrg.id)
        oidcRegistrations.removeRegistration(oidcOrg.id)
        identityService.registerSsoConfigurations()
        // The SAML registration id is the org id, and its entity id is the configured SP entity
        // id.
        assertEquals("insights-sp", samlRegistrations.findByRegistrationId(samlOrg.id)!!.entityId)
        assertEquals(setOf("openid", "email"), oidcRegistrations.findByRegistrationId(oidcOrg.id)!!.scopes)

        // The login start for a SAML org is expected to answer with a redirect to the metadata's
        // SSO location, carrying a SAMLRequest query parameter.
        val samlRedirect = mockMvc.get("/saml2/authenticate/${samlOrg.id}").andReturn().response.redirectedUrl!!
        assertTrue(samlRedirect.startsWith("$base/saml/sso?SAMLRequest="), samlRedirect)
        // The OIDC authorization redirect must target the discovered authorization endpoint with
        // the code response type and the configured client id.
        val oidcRedirect = mockMvc.get("/oauth2/authorization/${oidcOrg.id}").andReturn().response.redirectedUrl!!
        assertTrue(oidcRedirect.startsWith("$base/oidc/authorize?response_type=code&client_id=insights"), oidcRedirect)

        // Saving a config with SSO disabled is expected to drop the live OIDC registration at
        // once.
        identityService.saveConfig(oidcOrg.id, OrgIdentityConfigRequest(ssoEnabled = false))
        assertEquals(null, oidcRegistrations.findByRegistrationId(oidcOrg.id))
    }

    @Test
    fun `an OIDC login of a member lands on the dashboard, one of an unknown e-mail fails and leaves no session`() {
        // The key id "idp" must match the kid in the ID token header so the application can pick
        // the key from the JWKS.
        val key = RSAKeyGenerator(2048).keyID("idp").generate()
        pages["/oidc/jwks"] = JWKSet(key.toPublicJWK()).toString()
        pages["/oidc/.well-known/openid-configuration"] = """
            {"issuer":"$base/oidc","authorization_endpoint":"$base/oidc/authorize","token_endpoint":"$base/oidc/token","jwks_uri":"$base/oidc/jwks",
             "subject_types_supported":["public"],"response_types_supported":["code"],"id_token_signing_alg_values_supported":["RS256"]}
        """.trimIndent()
        val org = newOrg()
        identityService.saveConfig(org.id, OrgIdentityConfigRequest(
            ssoEnabled = true, ssoType = SSOType.OIDC, discoveryUrl = "$base/oidc", clientId = "insights", clientSecret = "s3cret", scopes = "openid, email",
        ))
        // The member is a user of this org. The second login below uses an e-mail that belongs to
        // no user.
        val member = userRepository.save(User(email = "${UUID.randomUUID()}@example.com"))
        organizationService.addMember(member, org, Role.USER)

        // Starts the login, lets the IdP's token endpoint answer with an ID token for the e-mail, and returns to the callback.
        fun oidcLogin(email: String): Pair<MockHttpServletResponse, jakarta.servlet.http.Cookie> {
            // The session cookie set by this response holds the pending authorization request, so
            // the callback has to send it back.
            val start = mockMvc.get("/oauth2/authorization/${org.id}").andReturn().response
            // Query values are URL-decoded because the state and nonce must be echoed back exactly
            // as they were issued.
            val query = UriComponentsBuilder.fromUriString(start.redirectedUrl!!).build().queryParams.toSingleValueMap().mapValues { URLDecoder.decode(it.value, Charsets.UTF_8) }
            // The token's issuer and audience match the discovery issuer and client id, its nonce
            // repeats the one from the redirect, and it expires in 60 seconds.
            val idToken = SignedJWT(
                JWSHeader.Builder(JWSAlgorithm.RS256).keyID("idp").build(),
                JWTClaimsSet.Builder().issuer("$base/oidc").audience("insights").subject(email).claim("email", email).claim("nonce", query["nonce"])
                    .issueTime(Date()).expirationTime(Date(System.currentTimeMillis() + 60_000)).build(),
            ).apply { sign(RSASSASigner(key)) }.serialize()
            // Any code is exchanged for this response, because the local server answers the token
            // path without looking at the request.
            pages["/oidc/token"] = """{"access_token":"at","token_type":"Bearer","id_token":"$idToken"}"""
            // The callback must carry the same state and session cookie as the start, or it cannot
            // be matched to the pending request.
            val callback = mockMvc.get("/login/oauth2/code/${org.id}") { param("code", "c"); param("state", query["state"]!!); cookie(start.getCookie("INSIGHTS_SESSION")!!) }.andReturn().response
            // If the callback issued a new session cookie it is used, otherwise the start's cookie
            // is kept.
            return callback to (callback.getCookie("INSIGHTS_SESSION") ?: start.getCookie("INSIGHTS_SESSION")!!)
        }

        val (memberCallback, memberSession) = oidcLogin(member.email)
        // A successful login is expected to redirect to this fixed dashboard URL.
        assertEquals("http://localhost:8080/dashboard", memberCallback.redirectedUrl)
        // A 404 for a route that does not exist under the member's own org shows that
        // authentication and membership checks passed.
        mockMvc.get("/api/orgs/${org.id}/anything") { cookie(memberSession) }.andExpect { status { isNotFound() } }
        // The same session used on a different org is refused with 403, so access is scoped to the
        // member's orgs.
        mockMvc.get("/api/orgs/${newOrg().id}/anything") { cookie(memberSession) }.andExpect { status { isForbidden() } }

        val (unknownCallback, unknownSession) = oidcLogin("zed-${UUID.randomUUID()}@example.com")
        // A login with an unknown e-mail is expected to end in a 401 with a JSON body that repeats
        // the status.
        assertEquals(401, unknownCallback.status)
        assertTrue(unknownCallback.contentAsString.contains("\"status\":401"), unknownCallback.contentAsString)
        // queryForObject needs exactly one row. The fresh org guarantees that only this failed
        // login is recorded for it.
        val failure = jdbcTemplate.queryForObject("SELECT details FROM audit_event WHERE org_id = ? AND event_type = 'AUTH_LOGIN_FAILED'", String::class.java, org.id)!!
        assertTrue(failure.contains("OIDC"), failure)
        // The cookie left by the failed login must not authenticate anything, so even an unrelated
        // org answers 401.
        mockMvc.get("/api/orgs/${newOrg().id}/anything") { cookie(unknownSession) }.andExpect { status { isUnauthorized() } }
    }

    @Test
    fun `an issued SCIM token authenticates its SSO org, and a wrong, malformed, or SSO-disabled one is refused and a token revokes once`() {
        val org = newOrg()
        // SAML is enabled without any metadata. SCIM tokens need SSO to be on, not a complete IdP
        // setup.
        identityService.saveConfig(org.id, OrgIdentityConfigRequest(ssoEnabled = true, ssoType = SSOType.SAML))
        val token = identityService.issueScimToken(org.id).token
        // A lowercase "bearer" scheme is accepted.
        assertEquals(org.id, identityService.authenticateScimToken("bearer $token").orgId)
        // The token has a prefix before its first dot. Keeping that prefix with a wrong rest is
        // expected to fail verification as InvalidTokenException.
        assertThrows<InvalidTokenException> { identityService.authenticateScimToken("Bearer ${token.substringBefore('.')}.wrong") }
        // A value with no dot cannot be split, so it is refused as a malformed request rather than
        // as an invalid token.
        assertThrows<InvalidRequestException> { identityService.authenticateScimToken("Bearer no-dot") }
        identityService.saveConfig(org.id, OrgIdentityConfigRequest(ssoEnabled = false))
        // Disabling SSO makes a previously valid token fail, even though it was never revoked.
        assertThrows<InvalidTokenException> { identityService.authenticateScimToken("Bearer $token") }
        identityService.revokeScimToken(org.id)
        // Revoking a second time fails, because the org has no token left to revoke.
        assertThrows<InvalidRequestException> { identityService.revokeScimToken(org.id) }
    }

    @Test
    fun `a group mapping queues hydration, and the scheduled worker gives the group's members its role`() {
        val org = newOrg()
        val user = userRepository.save(User(email = "${UUID.randomUUID()}@example.com"))
        val scimUser = scimUserRepository.save(ScimUser(organization = org, userName = user.email, user = user))
        // The group is not yet persisted, but its id is already usable in the mapping request
        // below.
        val group = ScimGroup(organization = org, displayName = "admins", members = mutableSetOf(scimUser))
        // SUPER_ADMIN is expected to be rejected as a role that a group mapping may grant.
        assertThrows<InvalidRequestException> { ScimGroupMappingUpdateRequest(listOf(group.id), Role.SUPER_ADMIN, IdentityType.SCIM_IDENTITY).validate() }

        val mapping = ScimGroupMappingUpdateRequest(listOf(group.id), Role.ORG_ADMIN, IdentityType.SCIM_IDENTITY).also { it.validate() }
        group.insightsRole = mapping.insightsRole
        group.insightsIdentityType = mapping.insightsIdentityType
        // entityManager.persist needs an active transaction, which TransactionTemplate provides.
        transactionTemplate.executeWithoutResult { entityManager.persist(group) }
        // The intent records that the mapping changed. The scheduled worker, not this call,
        // applies the roles.
        intentService.recordIntent(org.id, emptySet(), TriggerType.GROUP_MAPPING_CHANGED)

        // The worker removes the intent once it has been processed, so its disappearance marks
        // completion.
        scheduler.runRecurringUntil("scim-membership-hydration-intent-processor-job") { intentService.findIntent(org.id) == null }
        val membership = membershipRepository.findByUserIdAndOrgId(user.id, org.id)
        assertNotNull(membership)
        // The membership takes both the role and the identity type from the group mapping.
        assertEquals(Role.ORG_ADMIN, membership!!.role)
        assertEquals(IdentityType.SCIM_IDENTITY, membership.identityType)
    }

    @Test
    fun `a token signed by the org's provider verifies against the licensee, a bad signature or unknown issuer is refused`() {
        val org = newOrg()
        val creator = userRepository.save(User(email = "${UUID.randomUUID()}@example.com"))
        val key = RSAKeyGenerator(2048).keyID("k1").generate()
        pages["/jwks"] = JWKSet(key.toPublicJWK()).toString()
        // The provider ties the issuer, audience, JWKS URL and allowed RS256 algorithm to this org
        // only.
        providerRepository.save(OrgJwtProvider(organization = org, jwksUrl = "$base/jwks", issuer = "https://ci.example.com", audience = "insights", allowedAlgorithms = listOf(SignatureAlgorithm.RS256)))
        // The licence is named "svc-ci", which is the same value the tokens carry in their email
        // claim.
        val license = licenseKeyResolver.resolveLicense(licenseService.createServiceAccountLicense(org.id, creator, "svc-ci", emptyList(), DateTime.now()).id)

        fun token(signingKey: RSAKey, issuer: String = "https://ci.example.com") = "Bearer " + SignedJWT(
            JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
            JWTClaimsSet.Builder().issuer(issuer).audience("insights").subject("ci").claim("email", "svc-ci").expirationTime(Date(System.currentTimeMillis() + 60_000)).build(),
        ).apply { sign(RSASSASigner(signingKey)) }.serialize()

        // A valid token's email claim is expected to come back as the verified identity value for
        // the licence.
        assertEquals("svc-ci", verificationService.verifyIdentity(org.id, token(key), license).identityValue)
        // A new key with the same kid "k1" makes the signature fail against the published JWKS.
        assertThrows<JwtValidationException> { verificationService.verifyIdentity(org.id, token(RSAKeyGenerator(2048).keyID("k1").generate()), license) }
        // A correct signature with an issuer other than the provider's is refused.
        assertThrows<JwtValidationException> { verificationService.verifyIdentity(org.id, token(key, issuer = "https://unknown.example.com"), license) }
        // A valid token checked against an org with no provider is refused, so providers do not
        // carry over to other orgs.
        assertThrows<JwtValidationException> { verificationService.verifyIdentity(newOrg().id, token(key), license) }
    }
}
