/*
 * Queries and bulk-updates licenses per organization through Spring Data JPA, mostly around one
 * notion of an active license: started on or before now, ending at or after now, and not revoked.
 * Finders return active, inactive, overlapping or conflicting licenses and counts. The modifying
 * methods revoke active licenses and rewrite an organization's OrgLicenseConfig row. Callers pass
 * now in, so results depend on that instant.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.License
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.domain.WeeklyLicenseCountView
import io.ralraro.license.core.LicenseType
import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import java.util.UUID

@Repository
@Qualifier("ralraro.LicenseRepository")
interface LicenseRepository : CrudRepository<License, UUID> {
    /**
     * Counts every license of the organization, revoked and expired ones included.
     */
    @Query("SELECT COUNT(l) FROM License l WHERE l.organization = :organization")
    fun countByOrganization(@Param("organization") organization: Organization): Long

    /**
     * The SpEL expressions read organization, licensee and id from the passed license. The match
     * is therefore another license of the same licensee that has started, runs past
     * expirationThreshold and is not revoked.
     */
    @Query(
        """
                    SELECT l
                        FROM License
                    l WHERE
                        l.organization = :#{#existingLicense.organization}
                        AND l.licensee = :#{#existingLicense.licensee}
                        AND l.id != :#{#existingLicense.id}
                        AND l.startDate <= :now
                        AND l.endDate > :expirationThreshold
                        AND l.revokedAt IS NULL
                """
    )
    fun findConflictingLicense(
        @Param("existingLicense") existingLicense: License,
        @Param("now") now: DateTime,
        @Param("expirationThreshold") expirationThreshold: DateTime
    ): License?

    @Query("SELECT l FROM License l WHERE l.organization.id = :orgId AND l.id = :id")
    fun findByOrganizationIdAndId(@Param("orgId") orgId: String, @Param("id") id: UUID): License?

    @Query(
        """
            SELECT 
                YEARWEEK(l.startDate, 1) as yearWeek, 
                COUNT(l) as count
            FROM License l
            WHERE l.organization = :organization
                AND l.startDate >= :since
            GROUP BY YEARWEEK(l.startDate, 1)
            ORDER BY YEARWEEK(l.startDate, 1) ASC
        """
    )
    /**
     * YEARWEEK with mode 1 uses Monday-starting weeks and yields year times 100 plus week, so the
     * ascending order is chronological even across years. Weeks with no licenses since the given
     * date produce no row.
     */
    fun findWeeklyCounts(
        @Param("organization") organization: Organization,
        @Param("since") since: DateTime
    ): List<WeeklyLicenseCountView>

    @Query(
        """
            SELECT COUNT(l)
            FROM License l
            WHERE l.organization = :organization
                AND l.startDate <= :now
                AND l.endDate >= :now
                AND l.revokedAt IS NULL
        """
    )
    fun countActive(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): Long

    /**
     * The correlated subquery keeps only each licensee's active license with the latest endDate.
     * Active licenses ending in March and June yield just the June one, but two ending at the same
     * instant both come back.
     */
    @Query(
        """
    SELECT l FROM License l
    WHERE l.organization = :organization
      AND l.startDate <= :now
      AND l.endDate >= :now
      AND l.revokedAt IS NULL
      AND l.endDate = (
        SELECT MAX(l2.endDate) FROM License l2
        WHERE l2.licensee = l.licensee
          AND l2.organization = :organization
          AND l2.startDate <= :now
          AND l2.endDate >= :now
          AND l2.revokedAt IS NULL
      )
    ORDER BY l.startDate DESC
    """
    )
    fun findLatestActiveByLicensee(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): List<License>

    /**
     * Inactive means revoked or ended by now. A license that has not yet started and is not
     * revoked appears neither here nor among active ones.
     */
    @Query(
        """
    SELECT l FROM License l
    WHERE l.organization = :organization 
      AND (l.revokedAt IS NOT NULL OR l.endDate <= :now)
    ORDER BY l.startDate DESC
    """
    )
    fun findInactive(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): List<License>

    /**
     * Counts distinct licensee values, so one person holding several active individual licenses
     * counts once.
     */
    @Query(
        """
    SELECT COUNT(DISTINCT l.licensee) FROM License l
    WHERE l.organization = :organization
      AND l.startDate <= :now
      AND l.endDate >= :now
      AND l.revokedAt IS NULL
      AND l.userType = 'INDIVIDUAL'
    """
    )
    fun countActiveIndividualLicensees(
        @Param("organization") organization: Organization,
        @Param("now") now: DateTime
    ): Long

    /**
     * Matches unrevoked licenses that begin on or before startDate and end strictly after endDate,
     * so they cover the whole span; the longest-running comes first.
     */
    @Query(
        """
        SELECT l FROM License l
        WHERE l.licensee = :licensee
          AND l.organization = :organization
          AND l.startDate <= :startDate
          AND l.endDate > :endDate
          AND l.revokedAt IS NULL
        ORDER BY l.endDate DESC
    """
    )
    fun findOverlappingByLicensee(
        @Param("licensee") licensee: String,
        @Param("organization") organization: Organization,
        @Param("startDate") startDate: DateTime,
        @Param("endDate") endDate: DateTime
    ): List<License>

    /**
     * Writes to OrgLicenseConfig, not License, and returns the rows changed, which is 0 when the
     * organization has no config row. Bulk updates bypass the persistence context, so loaded
     * entities keep old values.
     */
    @Modifying
    @Query(
        """
            UPDATE OrgLicenseConfig olc
            SET
                olc.seatCount = :seatCount,
                olc.individualRateLimit = :individualRateLimit,
                olc.ciDailyRunLimit = :ciDailyRunLimit,
                olc.endDate = :endDate,
                olc.licenseType = :licenseType
            WHERE olc.organization = :org
     """
    )
    fun updateOrgLicenseConfig(
        @Param("org") org: Organization,
        @Param("seatCount") seatCount: Int,
        @Param("individualRateLimit") individualRateLimit: Int,
        @Param("ciDailyRunLimit") ciDailyRunLimit: Int,
        @Param("endDate") endDate: DateTime,
        @Param("licenseType") licenseType: LicenseType
    ): Int

    /**
     * Revokes active licenses whose licensee is in userEmails or whose id is in
     * serviceAccountLicenseIds. Already revoked or expired ones are untouched, so an earlier
     * revokedAt is never overwritten. Returns the count revoked.
     */
    @Modifying
    @Query(
        """
                UPDATE License l 
                SET l.revokedAt = :now, l.revokedBy = :revoker
                WHERE l.organization.id = :orgId 
                    AND (
                        l.licensee IN :userEmails
                        OR l.id IN :serviceAccountLicenseIds
                    )
                    AND l.startDate <= :now
                    AND l.endDate >= :now
                    AND l.revokedAt IS NULL
                """
    )
    fun revokeLicenses(
        @Param("orgId") orgId: String,
        @Param("revoker") revoker: User,
        @Param("userEmails") userEmails: List<String>,
        @Param("serviceAccountLicenseIds") serviceAccountLicenseIds: List<UUID>,
        @Param("now") now: DateTime
    ): Int

    /**
     * Selects by the linked user's id rather than the licensee string, with the same active filter
     * that revokeByUsers applies.
     */
    @Query(
        """
        SELECT l FROM License l
        WHERE l.organization.id = :orgId
          AND l.user.id IN :userIds
          AND l.startDate <= :now
          AND l.endDate >= :now
          AND l.revokedAt IS NULL
        """
    )
    fun findActiveByOrgAndUsers(
        @Param("orgId") orgId: String,
        @Param("userIds") userIds: List<String>,
        @Param("now") now: DateTime
    ): List<License>

    /**
     * Its conditions mirror findActiveByOrgAndUsers, so that query returns the rows this update
     * would revoke at the same now.
     */
    @Modifying
    @Query(
        """
        UPDATE License l
        SET l.revokedAt = :now, l.revokedBy = :revoker
        WHERE l.organization.id = :orgId
          AND l.user.id IN :userIds
          AND l.startDate <= :now
          AND l.endDate >= :now
          AND l.revokedAt IS NULL
        """
    )
    fun revokeByUsers(
        @Param("orgId") orgId: String,
        @Param("revoker") revoker: User,
        @Param("userIds") userIds: List<String>,
        @Param("now") now: DateTime
    ): Int

    @Query(
        """
        SELECT DISTINCT l.id as id, l.licensee as licensee FROM License l
        """
    )
    fun findIdLicenseeProjections(): List<LicenseSummary>

    /**
     * Spring Data fills this interface projection by the query's aliases, so id and licensee must
     * match the aliases used in findIdLicenseeProjections.
     */
    interface LicenseSummary {
        val id: UUID
        val licensee: String
    }
}
