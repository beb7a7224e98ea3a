/*
 * Invite tokens are looked up only through the repository's valid-token query, so an unknown or
 * expired token surfaces as InvalidTokenException rather than null. Accepting sets the used flag
 * and saves the same entity in a transaction. The purge returns the number of rows the repository
 * removed.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrganizationInviteToken
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * Resolves organization invite tokens, marks them accepted and purges expired ones.
 */
@Service
class OrganizationInviteTokenService(private val inviteTokenRepository: OrganizationInviteTokenRepository) {
    fun findByToken(token: String): OrganizationInviteToken =
        inviteTokenRepository.findValidByToken(token) ?: throw InvalidTokenException("The invite is invalid or has expired!")

    @Transactional
    fun markAccepted(invite: OrganizationInviteToken) {
        invite.used = true
        inviteTokenRepository.save(invite)
    }

    @Transactional
    fun deleteExpiredEntries(): Int = inviteTokenRepository.deleteExpired()
}
