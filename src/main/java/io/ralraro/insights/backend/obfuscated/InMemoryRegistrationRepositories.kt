/*
 * Two in-memory registries, one for SAML and one for OIDC, each a concurrent map keyed by
 * registration id. Adding an existing id replaces the earlier entry, and removing an unknown id
 * does nothing. Entries last only as long as the process.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
import org.springframework.stereotype.Component
import java.util.concurrent.ConcurrentHashMap

/** SAML registrations of the organizations, keyed by organization id, held in memory. */
@Component
class InMemorySamlRegistrationRepository : SamlRegistrationRepository {
    /**
     * A ConcurrentHashMap lets request threads look up entries while others add or remove them,
     * with no extra locking.
     */
    private val registrations = ConcurrentHashMap<String, RelyingPartyRegistration>()

    override fun findByRegistrationId(registrationId: String): RelyingPartyRegistration? = registrations[registrationId]

    override fun addRegistration(registration: RelyingPartyRegistration) {
        // A registration with the same id overwrites the previous one.
        registrations[registration.registrationId] = registration
    }

    override fun removeRegistration(registrationId: String) {
        // Removing an id that is absent has no effect.
        registrations.remove(registrationId)
    }
}

/** OIDC client registrations of the organizations, keyed by organization id, held in memory. */
@Component
class InMemoryOAuthClientRepository : OAuthClientRepository {
    /**
     * Same contract as the SAML map: keyed by registration id, and safe for concurrent reads and
     * writes.
     */
    private val registrations = ConcurrentHashMap<String, ClientRegistration>()

    override fun findByRegistrationId(registrationId: String): ClientRegistration? = registrations[registrationId]

    override fun addRegistration(registration: ClientRegistration) {
        // A registration with the same id overwrites the previous one.
        registrations[registration.registrationId] = registration
    }

    override fun removeRegistration(registrationId: String) {
        registrations.remove(registrationId)
    }
}
