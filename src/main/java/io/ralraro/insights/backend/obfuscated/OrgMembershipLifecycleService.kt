/*
 * Keeps a history of org memberships. A membership gets an open history row when none is active,
 * and batches of users have their active rows ended at a given instant.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.OrgMembershipHistory
import java.time.Instant
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

@Service
@Qualifier("ralraro.OrgMembershipLifecycleService")
class OrgMembershipLifecycleService(
    private val historyRepository: OrgMembershipHistoryRepository
) {
    @Transactional
    fun recordMembershipHistory(membership: OrgMembership) {
        val activeHistory = historyRepository.findActiveByOrgIdAndUserId(membership.organization.id, membership.user.id)
            .firstOrNull()
        // An active row already exists, so calling this again for the same member adds no
        // duplicate.
        if (activeHistory != null) return

        historyRepository.save(
            OrgMembershipHistory(
                organization = membership.organization,
                user = membership.user,
                startTs = membership.createdTs
            )
        )
    }

    @Transactional
    fun recordHistoryEntries(orgId: String, userIds: List<String>, endedAt: Instant) {
        // Empty input returns without a query, and duplicate user ids are dropped before
        // memberships are ended.
        if (userIds.isEmpty()) return
        historyRepository.endMemberships(orgId, userIds.distinct(), endedAt)
    }
}
