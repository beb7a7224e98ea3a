/*
 * Holds one organization invitation's recipient, organization, token, inviter and validity period.
 */
package io.ralraro.insights.backend.obfuscated

import org.joda.time.Duration

data class OrgInvitation(
    val email: String,
    val organizationName: String,
    val token: String,
    val invitedBy: String,
    val validityDuration: Duration,
)
