/*
 * Carries the email address, token string and validity duration for a password reset email;
 * Jackson reads and writes each under its own property name.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.annotation.JsonProperty
import org.joda.time.Duration

data class PasswordResetEmailData(
    @param:JsonProperty("email")
    @get:JsonProperty("email")
    val email: String,
    @param:JsonProperty("token")
    @get:JsonProperty("token")
    val token: String,
    @param:JsonProperty("validityDuration")
    @get:JsonProperty("validityDuration")
    val validityDuration: Duration
)
