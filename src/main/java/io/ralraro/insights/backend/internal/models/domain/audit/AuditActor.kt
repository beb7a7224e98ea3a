/*
 * Factory functions give each kind of actor a fixed type tag. User accounts carry an id and an
 * e-mail, an unauthenticated user only the e-mail tried, a license only its id, and the system and
 * legacy reporter neither.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

import io.ralraro.insights.backend.internal.models.domain.InsightsUserDetails
import io.ralraro.insights.backend.internal.models.domain.User
import java.util.UUID

/**
 * Who caused an audit event: an actor type tag plus an optional id and e-mail.
 */
data class AuditActor(val actorType: String, val actorId: String? = null, val actorEmail: String? = null) {
    companion object {
        /**
         * Both user overloads use the same tag, so stored events cannot tell an entity from a
         * security principal.
         */
        fun user(user: User) = AuditActor("USER", user.id, user.email)

        fun user(user: InsightsUserDetails) = AuditActor("USER", user.id, user.email)

        fun unauthenticatedUser(email: String) = AuditActor("UNAUTHENTICATED_USER", null, email)

        fun system() = AuditActor("SYSTEM")

        fun license(licenseId: UUID) = AuditActor("LICENSE", licenseId.toString())

        fun legacyInsightsBuildReporter() = AuditActor("LEGACY_INSIGHTS_BUILD_REPORTER")
    }
}
