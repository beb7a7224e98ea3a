/*
 * This is a RelyingPartyRegistrationRepository whose SAML relying-party registrations can be added
 * at runtime and removed again by registration id.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository

interface SamlRegistrationRepository : RelyingPartyRegistrationRepository {
    fun addRegistration(registration: RelyingPartyRegistration)

    fun removeRegistration(registrationId: String)
}
