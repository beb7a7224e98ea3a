/*
 * Completes an invitation found by token. It optionally sets the invitee's first password, adds
 * them to the organization with the invited role, marks the invite accepted and writes audit
 * events. Password checks run before any membership change, so a missing password throws without
 * adding the user. Audit records are written only after both state changes succeed. The return
 * value says whether a password was required.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.audit.AuditActor
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTarget
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import io.ralraro.insights.backend.internal.models.domain.audit.EmptyAuditEventDetails
import org.springframework.stereotype.Service

@Service
class InviteAcceptService(
    private val inviteTokenService: OrganizationInviteTokenService,
    private val accountService: UserService,
    private val membershipService: OrganizationService,
    private val auditService: AuditService
) {

    /**
     * For example, an invitee with no memberships joining an org without SSO must supply both
     * fields and gets true back. A user who already has a membership gets false, and both password
     * arguments are ignored.
     */
    fun acceptInvite(inviteToken: String, password: String?, passwordConfirmation: String?): Boolean {
        val invite = inviteTokenService.findByToken(inviteToken)
        // A new user without SSO must set a password when accepting
        val requiresPassword = invite.user.memberships.isEmpty() && !invite.organization.hasSSOEnabled()

        // requiresPassword is computed before addMember, so it reflects the memberships held
        // before this invite. The same flag later decides the second audit event and the return
        // value.
        if (requiresPassword) {
            // Blank counts as missing; whether password and confirmation match is not checked
            // here.
            if (password.isNullOrBlank()) {
                throw InvalidRequestException("Password is required to accept this invite")
            }
            if (passwordConfirmation.isNullOrBlank()) {
                throw InvalidRequestException("Password confirmation is required to accept this invite")
            }
            // After the blank checks, smart casts let both arguments pass as non-null Strings.
            accountService.setInitialPassword(
                user = invite.user,
                password = password,
                passwordConfirmation = passwordConfirmation
            )
        }

        membershipService.addMember(invite.user, invite.organization, invite.targetRole)
        // Marking the invite accepted follows addMember, so if adding the member throws, the
        // invite stays unaccepted.
        inviteTokenService.markAccepted(invite)

        // Severity is derived from the event type instead of being chosen per call.
        auditService.record(
            AuditWriteRequest(
                organization = invite.organization,
                eventType = AuditEventType.USER_ADDED_TO_ORG,
                severity = AuditEventSeverity.from(AuditEventType.USER_ADDED_TO_ORG),
                summary = "User ${invite.user.email} accepted invite to ${invite.organization.name}.",
                actor = AuditActor.user(invite.user),
                target = AuditTarget.organization(invite.organization),
                details = EmptyAuditEventDetails
            )
        )

        if (requiresPassword) {
            // Setting the first password is recorded as USER_PASSWORD_RESET, targeting the user
            // instead of the organization.
            auditService.record(
                AuditWriteRequest(
                    organization = invite.organization,
                    eventType = AuditEventType.USER_PASSWORD_RESET,
                    severity = AuditEventSeverity.from(AuditEventType.USER_PASSWORD_RESET),
                    summary = "User ${invite.user.email} accepted invite and set a password.",
                    actor = AuditActor.user(invite.user),
                    target = AuditTarget.user(invite.user),
                    details = EmptyAuditEventDetails
                )
            )
        }

        return requiresPassword
    }
}
