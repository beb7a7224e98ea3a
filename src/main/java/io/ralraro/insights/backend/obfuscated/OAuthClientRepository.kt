/*
 * This is a ClientRegistrationRepository whose OAuth client registrations can be added and removed
 * by registration id while the application runs.
 */
package io.ralraro.insights.backend.obfuscated

import org.springframework.security.oauth2.client.registration.ClientRegistration
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository

interface OAuthClientRepository : ClientRegistrationRepository {
    fun addRegistration(registration: ClientRegistration)

    fun removeRegistration(registrationId: String)
}
