/*
 * Writes and revokes licences in the repository and reads seat counts from it. Both
 * service-account licences and approved user licences use LICENSE_VALIDITY_DAYS as their length.
 * Revocation works either by user, as one bulk update, or by licence id, as entity updates.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional
import java.util.UUID

/**
 * Issues service-account licences, revokes licences and counts the seats in use.
 */
@Service
class LicenseService(
    private val licenseRepository: LicenseRepository,
    private val organizationService: OrganizationService,
) {
    /**
     * Compared against a licence's status when revoking by id and when resolving a key.
     */
    enum class Status { ACTIVE, EXPIRED, REVOKED }

    /**
     * The licensee is the given code, and no user is attached. The licence runs 90 days from at.
     */
    @Transactional
    fun createServiceAccountLicense(orgId: String, creator: User, code: String, tags: List<String>, at: DateTime): License =
        licenseRepository.save(
            License(
                organization = organizationService.getById(orgId),
                licensee = code,
                userType = License.SERVICE_ACCOUNT,
                tags = tags.joinToString(","),
                startDate = at,
                endDate = at.plusDays(LICENSE_VALIDITY_DAYS),
                generatedBy = creator,
            )
        )

    /**
     * Returns the licences that were active for these users and are now revoked.
     */
    @Transactional
    fun revokeUserLicenses(orgId: String, revoker: User, userIds: List<String>, at: DateTime): List<License> {
        // Returns before any query when there are no users.
        if (userIds.isEmpty()) return emptyList()
        // The active licences are read before the bulk revoke. Reading them afterwards would find
        // none, and the returned list would be empty.
        val active = licenseRepository.findActiveByOrgAndUsers(orgId, userIds, at)
        licenseRepository.revokeByUsers(orgId, revoker, userIds, at)
        return active
    }

    /**
     * Keeps only licences of this org that are ACTIVE and started no later than at. Other ids,
     * including unknown ones, are skipped silently, and only the revoked licences are returned.
     */
    @Transactional
    fun revokeLicenses(orgId: String, revoker: User, licenseIds: List<UUID>, at: DateTime): List<License> =
        licenseRepository.findAllById(licenseIds)
            .filter { it.organization.id == orgId && it.status == Status.ACTIVE && !it.startDate.isAfter(at) }
            .onEach {
                it.revokedAt = at
                it.revokedBy = revoker
            }
            .let { licenseRepository.saveAll(it).toList() }

    /**
     * The count itself is done by the repository query, at the given time.
     */
    fun countUsedSeats(organization: Organization, time: DateTime): Long =
        licenseRepository.countActiveIndividualLicensees(organization, time)

    /**
     * The key of an active licence is its id; an unknown, expired or revoked licence has none.
     */
    fun resolveLicenseKey(licenseId: UUID?): String? =
        licenseId?.let { licenseRepository.findById(it).orElse(null) }
            ?.takeIf { it.status == Status.ACTIVE }
            ?.id?.toString()

    companion object {
        // Days from the start date to the end date.
        const val LICENSE_VALIDITY_DAYS = 90
    }
}
