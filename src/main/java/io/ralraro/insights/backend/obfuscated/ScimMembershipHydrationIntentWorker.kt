/*
 * Processes one pending hydration intent for an organization. It loads the intent through the
 * intent service and hydrates either the whole organization or only the listed users, depending on
 * scope. It then times that work, removes the intent and returns a summary. All of these service
 * calls run within one transaction.
 */
package io.ralraro.insights.backend.obfuscated

import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.ScimMembershipHydrationIntentWorker")
class ScimMembershipHydrationIntentWorker(
    private val intentService: ScimMembershipHydrationIntentService,
    private val hydrator: MembershipHydrator
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Transactional
    fun processIntent(orgId: String): HydrationResult? {
        // Returns null when no intent is pending, so callers can poll without handling an error.
        val intent = intentService.findIntent(orgId) ?: return null
        val startedAt = System.currentTimeMillis()
        val hydration = when (intent.scope) {
            HydrationScope.ORG -> hydrator.hydrateOrganization(intent.orgId)
            HydrationScope.USERS -> hydrator.hydrateUsers(intent.orgId, intent.impactedUsers)
        }
        // Wall-clock milliseconds measured around the hydrator call only.
        val durationMs = System.currentTimeMillis() - startedAt
        // The intent is removed before the hydration result is checked
        intentService.removeIntent(intent.orgId)
        // A null hydration makes requireNotNull throw an unchecked IllegalArgumentException, so no
        // result is returned.
        val result = requireNotNull(hydration)
        logger.info(
            "Processed SCIM hydration intent orgId={} scope={} impactedUsersCount={} processedMemberships={} updatedMemberships={} durationMs={}",
            intent.orgId,
            intent.scope.name,
            intent.impactedUsers.size,
            result.processedMembershipCount,
            result.updatedMembershipCount,
            durationMs
        )
        return HydrationResult(
            orgId = intent.orgId,
            scope = intent.scope,
            impactedUserCount = intent.impactedUsers.size,
            processedMembershipCount = result.processedMembershipCount,
            updatedMembershipCount = result.updatedMembershipCount,
            durationMs = durationMs
        )
    }
}
