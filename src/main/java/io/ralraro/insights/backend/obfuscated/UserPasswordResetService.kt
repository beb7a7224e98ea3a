/*
 * Handles both halves of a password reset. A request creates a reset token, and a completed reset
 * changes the password and marks the token used. After either step, one audit event is written for
 * each distinct organization among the user's memberships, because each audit request names a
 * single organization. The request is logged with an unauthenticated actor identified only by
 * email, and the completed reset with the user as actor.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.PasswordResetToken
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import org.springframework.stereotype.Service

@Service
class UserPasswordResetService(
    private val userService: UserService,
    private val passwordResetTokenService: PasswordResetTokenService,
    private val auditLogService: AuditService
) {

    /**
     * The token is created before any auditing, so a user with no memberships still gets a token
     * but produces no audit event.
     */
    fun notifyPasswordResetRequested(user: User) {
        passwordResetTokenService.createToken(user)
        // Deduplicating on organization id means two memberships in org A and one in org B yield
        // two events, one for A and one for B.
        user.memberships
            .map { it.organization }
            .distinctBy { it.id }
            .forEach { organization ->
                auditLogService.record(
                    AuditWriteRequest(
                        organization = organization,
                        eventType = AuditEventType.USER_PASSWORD_RESET_REQUESTED,
                        severity = AuditEventSeverity.from(AuditEventType.USER_PASSWORD_RESET_REQUESTED),
                        summary = "User requested password reset",
                        actor = AuditActor.unauthenticatedUser(user.email),
                        target = AuditTarget.user(user),
                        details = EmptyAuditEventDetails
                    )
                )
            }
    }

    /**
     * Both the plain new password and its hash are passed straight to UserService.changePassword.
     * markUsed runs only after that call returns, so if changePassword throws, the token is not
     * marked used.
     */
    fun resetPassword(user: User, token: PasswordResetToken, newPassword: String, passwordHash: String) {
        userService.changePassword(user, newPassword, passwordHash)
        passwordResetTokenService.markUsed(token)
        // Organizations are deduplicated here in the same way, and the summary embeds the user's
        // email.
        user.memberships
            .map { it.organization }
            .distinctBy { it.id }
            .forEach { organization ->
                auditLogService.record(
                    AuditWriteRequest(
                        organization = organization,
                        eventType = AuditEventType.USER_PASSWORD_RESET,
                        severity = AuditEventSeverity.from(AuditEventType.USER_PASSWORD_RESET),
                        summary = "Password for ${user.email} was reset using a password reset token.",
                        actor = AuditActor.user(user),
                        target = AuditTarget.user(user),
                        details = EmptyAuditEventDetails
                    )
                )
            }
    }
}
