/*
 * createLicenseRequest stores a code that expires ten minutes after the token time.
 * approveLicenseRequest finds the code while it is unused and unexpired, saves a licence valid for
 * LicenseService.LICENSE_VALIDITY_DAYS, and links that licence to the code. isCodeInUse guards
 * creation against codes that are still live, and purgeExpiredData deletes codes that expired
 * unused.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.LicenseCode
import io.ralraro.insights.backend.internal.models.domain.User
import org.joda.time.DateTime
import org.springframework.stereotype.Service
import org.springframework.transaction.annotation.Transactional

/**
 * A user requests a licence under a short code; approving the code before it expires issues the
 * licence to the user's e-mail. Unapproved codes expire and are purged.
 */
@Service
class LicenseApprovalService(
    private val licenseCodeRepository: LicenseCodeRepository,
    private val licenseRepository: LicenseRepository,
    private val organizationService: OrganizationService,
) {
    @Transactional
    fun createLicenseRequest(user: User, orgId: String, code: String, userInputtedTags: List<String>, tokenGeneratedInstant: DateTime): LicenseCode {
        // A code is taken while either lookup finds an unexpired record for it, whether used or
        // unused.
        if (isCodeInUse(code)) throw InvalidRequestException("License code is already in use")
        // Tags are stored joined with commas. The expiry counts from the token's generation time,
        // not from the save: a token made at 12:00 expires at 12:10.
        return licenseCodeRepository.save(
            LicenseCode(
                code = code,
                user = user,
                organization = organizationService.getById(orgId),
                tags = userInputtedTags.joinToString(","),
                expiresAt = tokenGeneratedInstant.plusMinutes(CODE_VALIDITY_MINUTES),
            )
        )
    }

    @Transactional
    fun approveLicenseRequest(code: String, approverIpAddress: String, at: DateTime = DateTime.now()): License {
        // A code that is already used or past its expiry at the given time is refused.
        val licenseCode = licenseCodeRepository.findUnusedUnexpiredByCode(code, at)
            ?: throw InvalidTokenException("License code is invalid or has expired")
        // The licence starts at approval time and runs 90 days. The licensee and generatedBy are
        // both the requester, not the approver.
        val license = licenseRepository.save(
            License(
                organization = licenseCode.organization,
                user = licenseCode.user,
                licensee = licenseCode.user.email,
                tags = licenseCode.tags,
                startDate = at,
                endDate = at.plusDays(LicenseService.LICENSE_VALIDITY_DAYS),
                generatedBy = licenseCode.user,
            )
        )
        // Marking the code used makes any second approval of the same code fail the lookup.
        licenseCode.usedAt = at
        licenseCode.approverIpAddress = approverIpAddress
        licenseCode.license = license
        licenseCodeRepository.save(licenseCode)
        return license
    }

    fun isCodeInUse(code: String): Boolean =
        licenseCodeRepository.findUnusedUnexpiredByCode(code) != null || licenseCodeRepository.findUsedUnexpiredByCode(code) != null

    /**
     * Deletes only expired codes that were never used; used codes stay linked to their licences.
     */
    @Transactional
    fun purgeExpiredData() = licenseCodeRepository.deleteExpiredUnused()

    companion object {
        const val CODE_VALIDITY_MINUTES = 10
    }
}
