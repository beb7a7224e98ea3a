/*
 * Finds organizations whose license config ends after a given time and whose seat usage or recent
 * build runs breach a license threshold. Each breach is packaged with the org's admin emails and
 * the insights server URL. Both listing methods follow the same path: fetch configs, count usage,
 * ask the config for a breached threshold, then look up admin emails only for breaches. An org is
 * dropped when no threshold is breached or when it has no admin email, so every returned record
 * has at least one recipient.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.OrgMembership
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.Role
import java.net.URL
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

/**
 * Service for reporting organization license threshold breaches
 */
@Service
@Qualifier("ralraro.ThresholdReportingService")
class ThresholdReportingService(
    private val licenseConfigSource: OrgLicenseConfigRepository,
    private val seatUsageCounter: LicenseService,
    private val membershipSource: OrgMembershipRepository,
    private val buildRunCounter: ServiceBuildRepository,
    private val ciBuildRunCounter: CentralRepoBuildRepository,

    @Value("\${ralraro.license.insights-server-url:http://localhost:8080}")
    private val insightsServerUrl: URL
) {
    /**
     * Seat usage is counted at the given moment, which defaults to now; the config decides which
     * threshold, if any, that count breaches.
     */
    fun listSeatCountUsages(time: DateTime = DateTime.now()): List<SeatCountUsage> {
        return licenseConfigSource.findEndingAfter(time).mapNotNull {
            val seatCount = seatUsageCounter.countUsedSeats(it.organization, time)
            val breachedThreshold = it.breachedSeatCountThreshold(seatCount)

            // Admin emails are queried only after a breach, so orgs within limits cost no
            // membership lookup; an empty email list yields null, which mapNotNull drops.
            breachedThreshold?.let { threshold ->
                val orgAdminEmails = getOrgAdminEmails(it.organization.id)
                if (orgAdminEmails.isEmpty()) null else SeatCountUsage.fromLicenseConfig(it, orgAdminEmails, seatCount, insightsServerUrl, threshold.toLong())
            }
        }
    }

    /**
     * Build usage covers the 24 hours ending at time; for example, a time of 10:00 counts runs
     * since 10:00 the previous day.
     */
    fun listBuildUsages(time: DateTime = DateTime.now()): List<ServiceBuildUsage> {
        return licenseConfigSource.findEndingAfter(time).mapNotNull {
            val buildCount = countBuildRuns(it.organization, time.minusHours(24), time)
            val breachedThreshold = it.breachedCIDailyRunLimitThreshold(buildCount)

            breachedThreshold?.let { threshold ->
                val orgAdminEmails = getOrgAdminEmails(it.organization.id)
                if (orgAdminEmails.isEmpty()) null else ServiceBuildUsage.fromLicenseConfig(it, orgAdminEmails, buildCount, insightsServerUrl, threshold.toLong())
            }
        }
    }

    /**
     * One seat-threshold breach for one organization, holding purchased versus used seats and the
     * breached threshold.
     */
    data class SeatCountUsage(
        val purchasedSeatCount: Long,
        val usedSeatCount: Long,
        val thresholdPercentage: Long,
        val organizationId: String,
        val organizationName: String,
        val organizationEmails: List<String>,
        val insightsServerUrl: URL
    ) {
        companion object {
            /**
             * Purchased seats come from the license config's seatCount, while used seats come from
             * the counter passed in.
             */
            fun fromLicenseConfig(
                licenseConfig: OrgLicenseConfig,
                organizationEmails: List<String>,
                seatCount: Long,
                insightsServerUrl: URL,
                thresholdPercentage: Long
            ): SeatCountUsage = SeatCountUsage(
                licenseConfig.seatCount,
                seatCount,
                thresholdPercentage,
                licenseConfig.organization.id,
                licenseConfig.organization.name,
                organizationEmails,
                insightsServerUrl
            )
        }
    }

    /**
     * One daily build-run breach for one organization, carrying the org's ciDailyRunLimit
     * alongside the counted runs.
     */
    data class ServiceBuildUsage(
        val thresholdPercentage: Long,
        val buildRunCount: Long,
        val organizationId: String,
        val organizationName: String,
        val organizationEmails: List<String>,
        val insightsServerUrl: URL,
        val ciDailyRunLimit: Int
    ) {
        companion object {

            /**
             * The thresholdReached argument is stored as thresholdPercentage, and the daily limit
             * is copied from the config.
             */
            fun fromLicenseConfig(
                licenseConfig: OrgLicenseConfig,
                organizationEmails: List<String>,
                buildCount: Long,
                insightsServerUrl: URL,
                thresholdReached: Long
            ): ServiceBuildUsage {
                return ServiceBuildUsage(
                    thresholdReached,
                    buildCount,
                    licenseConfig.organization.id,
                    licenseConfig.organization.name,
                    organizationEmails,
                    insightsServerUrl,
                    licenseConfig.ciDailyRunLimit
                )
            }
        }
    }

  /**
   * Adds service build runs and central-repo CI runs for the org over the same window; for
   * example, 30 plus 12 gives 42.
   */
  private fun countBuildRuns(organization: Organization, startTime: DateTime, endTime: DateTime): Long {
    val serviceBuildCount = buildRunCounter.countBuildsBetween(organization.id, endTime.toJavaLocalDateTime(), startTime.toJavaLocalDateTime());
    val ciBuildCount = ciBuildRunCounter.countBetween(organization.id, endTime.toJavaLocalDateTime(), startTime.toJavaLocalDateTime());

    return serviceBuildCount + ciBuildCount;
  }

    private fun isOrgAdmin(membership: OrgMembership): Boolean =
        membership.role == Role.ORG_ADMIN

    private fun getMemberEmail(membership: OrgMembership): String =
        membership.user.email

    /**
     * Keeps only ORG_ADMIN memberships, and distinct collapses an email that appears in several
     * such memberships.
     */
    private fun getOrgAdminEmails(orgId: String): List<String> =
        membershipSource.findByOrgIdWithUsers(orgId)
            .asSequence()
            .filter(::isOrgAdmin)
            .map(::getMemberEmail)
            .distinct()
            .toList()
}
