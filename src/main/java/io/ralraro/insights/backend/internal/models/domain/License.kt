/*
 * Maps an issued licence and works out its status afresh each time it is read, from revokedAt and
 * endDate against the current time.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.obfuscated.LicenseService
import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import org.joda.time.DateTime
import java.util.UUID

/**
 * A licence issued to a licensee of an organization: a user's e-mail (INDIVIDUAL) or a service
 * account name (SERVICE_ACCOUNT), valid from startDate until endDate unless revoked.
 */
@Entity
@Table(name = "license")
class License(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    @ManyToOne
    @JoinColumn(name = "user_id")
    val user: User? = null,
    val licensee: String,
    val userType: String = INDIVIDUAL,
    val tags: String = "",
    val startDate: DateTime,
    val endDate: DateTime,
    @ManyToOne
    @JoinColumn(name = "generated_by")
    val generatedBy: User? = null,
    var revokedAt: DateTime? = null,
    @ManyToOne
    @JoinColumn(name = "revoked_by")
    var revokedBy: User? = null,
) {
    /**
     * Revocation is checked first, so a revoked licence reports REVOKED even past its end date. An
     * endDate equal to now already counts as EXPIRED, because isAfterNow is false then.
     */
    val status: LicenseService.Status
        get() = when {
            revokedAt != null -> LicenseService.Status.REVOKED
            !endDate.isAfterNow -> LicenseService.Status.EXPIRED
            else -> LicenseService.Status.ACTIVE
        }

    companion object {
        /**
         * These two strings name the licensee kinds that userType takes; INDIVIDUAL is the
         * default.
         */
        const val INDIVIDUAL = "INDIVIDUAL"
        const val SERVICE_ACCOUNT = "SERVICE_ACCOUNT"
    }
}
