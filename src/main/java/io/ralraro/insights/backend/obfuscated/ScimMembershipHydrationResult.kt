/*
 * Per-organization counts of memberships processed and updated by hydration.
 */
package io.ralraro.insights.backend.obfuscated

data class ScimMembershipHydrationResult(
    val orgId: String,
    val processedMembershipCount: Int,
    val updatedMembershipCount: Int
)
