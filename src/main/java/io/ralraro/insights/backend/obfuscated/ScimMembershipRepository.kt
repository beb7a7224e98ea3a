package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.stereotype.Repository
import java.time.Duration
import java.time.Instant

/** Stores hydration intents, one per organization, merging new requests into a pending one. */
@Repository
class ScimMembershipRepository(@PersistenceContext private val entityManager: EntityManager) {
    /**
     * An empty user set asks for the whole organization, which absorbs any user list; the due
     * time moves to now plus the delay.
     */
    fun recordIntent(orgId: String, impactedUsers: Set<String>, delay: Duration) {
        val intent = findIntent(orgId)
        val dueAt = Instant.now().plus(delay)
        if (intent == null) {
            entityManager.persist(
                ScimHydrationIntent(orgId, if (impactedUsers.isEmpty()) HydrationScope.ORG else HydrationScope.USERS, impactedUsers.joinToString(","), dueAt = dueAt)
            )
            return
        }
        if (impactedUsers.isEmpty() || intent.scope == HydrationScope.ORG) {
            intent.scope = HydrationScope.ORG
            intent.impactedUserIds = ""
        } else {
            intent.impactedUserIds = (intent.impactedUsers + impactedUsers).joinToString(",")
        }
        intent.dueAt = dueAt
    }

    fun findIntent(orgId: String): ScimHydrationIntent? = entityManager.find(ScimHydrationIntent::class.java, orgId)

    fun removeIntent(orgId: String) {
        findIntent(orgId)?.let(entityManager::remove)
    }

    /** Intents that are due, or that have waited longer than the window, oldest first. */
    fun findOrgIdsNeedingHydration(limit: Int, since: Instant, window: Duration): List<String> =
        entityManager.createQuery(
            "SELECT i.orgId FROM ScimHydrationIntent i WHERE i.dueAt <= :now OR i.requestedAt <= :oldest ORDER BY i.requestedAt",
            String::class.java
        ).setParameter("now", since).setParameter("oldest", since.minus(window)).setMaxResults(limit).resultList
}
