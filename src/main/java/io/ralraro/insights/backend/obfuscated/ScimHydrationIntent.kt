package io.ralraro.insights.backend.obfuscated

import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.Table
import java.time.Instant

/**
 * A pending request to re-derive an organization's memberships from SCIM data: the whole
 * organization, or only the listed users. It becomes due after a debounce delay.
 */
@Entity
@Table(name = "scim_hydration_intent")
class ScimHydrationIntent(
    @Id
    val orgId: String,
    @Enumerated(EnumType.STRING)
    var scope: HydrationScope,
    var impactedUserIds: String = "",
    val requestedAt: Instant = Instant.now(),
    var dueAt: Instant = Instant.now(),
) {
    val impactedUsers: Set<String> get() = impactedUserIds.split(",").filter { it.isNotEmpty() }.toSet()
}

enum class TriggerType { SCIM_USER_CHANGED, SCIM_GROUP_CHANGED, GROUP_MAPPING_CHANGED }

data class HydrationResult(
    val orgId: String,
    val scope: HydrationScope,
    val impactedUserCount: Int,
    val processedMembershipCount: Int,
    val updatedMembershipCount: Int,
    val durationMs: Long,
)

data class ScimTokenResult(val orgId: String, val tokenId: String, val token: String, val enabled: Boolean)

data class ScimAuthResult(val orgId: String)
