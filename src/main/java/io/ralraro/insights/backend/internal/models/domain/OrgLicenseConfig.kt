package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.license.core.LicenseType
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.GeneratedValue
import jakarta.persistence.GenerationType
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import org.joda.time.DateTime

@Entity
@Table(name = "org_license_config")
class OrgLicenseConfig(
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    val id: Long = 0,
    @OneToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    val seatCount: Long,
    val individualRateLimit: Int,
    val ciDailyRunLimit: Int,
    val endDate: DateTime,
    @Enumerated(EnumType.STRING)
    val licenseType: LicenseType,
) {
    /** The highest alert threshold, in percent, that the used seats reach, or null below all. */
    fun breachedSeatCountThreshold(usedSeats: Long): Int? = breachedThreshold(usedSeats, seatCount)

    /** The highest alert threshold, in percent, that the day's build runs reach, or null below all. */
    fun breachedCIDailyRunLimitThreshold(buildRuns: Long): Int? = breachedThreshold(buildRuns, ciDailyRunLimit.toLong())

    private fun breachedThreshold(used: Long, limit: Long): Int? =
        if (limit <= 0) null else THRESHOLDS.lastOrNull { used * 100 >= limit * it }

    companion object {
        val THRESHOLDS = listOf(80, 90, 100)
    }
}
