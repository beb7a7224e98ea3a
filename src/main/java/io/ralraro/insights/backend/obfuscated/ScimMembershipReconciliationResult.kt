/*
 * Aggregate organization and membership counts from a reconciliation run, including failures.
 */
package io.ralraro.insights.backend.obfuscated

data class ScimMembershipReconciliationResult(
    val consideredOrganizationCount: Int,
    val hydratedOrganizationCount: Int,
    val failedOrganizationCount: Int,
    val processedMembershipCount: Int,
    val updatedMembershipCount: Int
)
