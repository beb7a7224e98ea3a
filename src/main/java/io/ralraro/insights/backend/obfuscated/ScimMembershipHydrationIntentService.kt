/*
 * Records debounced SCIM membership hydration intents per organization and lets callers look them
 * up and remove them, all delegated to the repository inside Spring transactions. A caller records
 * an intent with the configured delay. A processor later finds that intent, acts on it and removes
 * it.
 */
package io.ralraro.insights.backend.obfuscated

import java.time.Duration
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.ScimMembershipHydrationIntentService")
class ScimMembershipHydrationIntentService(
    private val repository: ScimMembershipRepository,
    @Value("\${jobs.scim-membership-hydration-intent-processor.debounce:PT15S}")
    private val debounceDuration: String
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Transactional
    fun recordIntent(
        orgId: String,
        impactedUsers: Set<String>,
        triggerType: TriggerType
    ) {
        // Parsed as ISO-8601 on every call, so the default PT15S means 15 seconds, and a malformed
        // setting fails only when an intent is recorded.
        val duration = Duration.parse(debounceDuration)
        repository.recordIntent(orgId = orgId, impactedUsers = impactedUsers, delay = duration)
        // An empty user set is logged as ORG scope, covering the whole organization.
        logger.info(
            "SCIM hydration intent merged triggerType={} orgId={} scope={} impactedUsersCount={}",
            triggerType.name,
            orgId,
            if (impactedUsers.isEmpty()) "ORG" else "USERS",
            impactedUsers.size
        )
    }

    @Transactional(readOnly = true)
    fun findOrgIdsNeedingHydration(
        orgId: Int,
        since: Instant,
        window: Duration
    ): List<String> = repository.findOrgIdsNeedingHydration(orgId, since, window)

    @Transactional
    fun findIntent(orgId: String): ScimHydrationIntent? = repository.findIntent(orgId)

    @Transactional
    fun removeIntent(orgId: String) {
        repository.removeIntent(orgId)
    }
}
