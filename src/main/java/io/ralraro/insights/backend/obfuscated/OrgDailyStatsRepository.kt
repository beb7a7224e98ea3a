/*
 * Reads and writes per-organization daily operation statistics, one logical row per organization
 * and date, via JPA queries on an EntityManager. Reads fetch a single day, the newest row, the
 * newest on or before a day, or an inclusive date range. Writes go through a MySQL native upsert
 * that inserts a new day or overwrites its counts. createStats only builds an unsaved entity, with
 * counts defaulting to zero, for passing to upsert.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStats
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.time.LocalDate
import java.time.LocalDateTime

@Repository
@Qualifier("ralraro.OrgDailyStatsRepository")
class OrgDailyStatsRepository(
    @PersistenceContext private val entityManager: EntityManager
) {
    /**
     * No ordering is applied, so if more than one row exists for the day, which one comes first is
     * unspecified.
     */
    fun findStatsByOrgAndDate(orgId: String, date: LocalDate): OrgDailyStats? {
        return entityManager.createQuery(
            """
            select s
            from OrgDailyStats s
            where s.orgId = :orgId
              and s.date = :date
            """.trimIndent(),
            OrgDailyStats::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("date", date)
            .resultList
            .firstOrNull()
    }

    /**
     * Takes the maximum date across all organizations, and an empty table gives null.
     */
    fun findLatestDate(): LocalDate? {
        return entityManager.createQuery(
            "select max(s.date) from OrgDailyStats s",
            LocalDate::class.java
        )
            .resultList
            .firstOrNull()
    }

    /**
     * materializedAt breaks ties between rows with the same date, so the most recently written of
     * them wins.
     */
    fun findLatestByOrg(orgId: String): OrgDailyStats? {
        return entityManager.createQuery(
            """
            select s
            from OrgDailyStats s
            where s.orgId = :orgId
            order by s.date desc, s.materializedAt desc
            """.trimIndent(),
            OrgDailyStats::class.java
        )
            .setParameter("orgId", orgId)
            .setMaxResults(1)
            .resultList
            .firstOrNull()
    }

    /**
     * Carries the last known stats forward. With rows on the 1st and 5th, asking for the 4th
     * returns the 1st, and asking before the 1st returns null.
     */
    fun findLatestOnOrBefore(orgId: String, date: LocalDate): OrgDailyStats? {
        return entityManager.createQuery(
            """
            select s
            from OrgDailyStats s
            where s.orgId = :orgId
              and s.date <= :date
            order by s.date desc
            """.trimIndent(),
            OrgDailyStats::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("date", date)
            .setMaxResults(1)
            .resultList
            .firstOrNull()
    }

    /**
     * Both bounds are inclusive, and days without a row are simply missing; a startDate after
     * endDate yields an empty list.
     */
    fun findStatsInRange(orgId: String, startDate: LocalDate, endDate: LocalDate): List<OrgDailyStats> {
        return entityManager.createQuery(
            """
            select s
            from OrgDailyStats s
            where s.orgId = :orgId
              and s.date >= :startDate
              and s.date <= :endDate
            order by s.date asc
            """.trimIndent(),
            OrgDailyStats::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("startDate", startDate)
            .setParameter("endDate", endDate)
            .resultList
    }

    /**
     * ON DUPLICATE KEY UPDATE takes the update branch only when the insert collides with a primary
     * or unique key. It then copies each count and timestamp from the attempted insert through
     * VALUES(), and org_id and date are never changed. As native SQL it bypasses the persistence
     * context, so loaded OrgDailyStats entities are not refreshed, and executeUpdate needs an
     * active transaction.
     */
    fun upsert(stats: OrgDailyStats) {
        // Column names here are the table's, not the entity's property names, since native SQL is
        // passed through untranslated.
        entityManager.createNativeQuery(
            """
            insert into org_daily_stats (
                org_id,
                date,
                tested_operations_count,
                provider_only_operations_count,
                provider_consumer_operations_count,
                consumer_only_operations_count,
                mocked_operations_count,
                total_operations_count_in_central_repo,
                latest_build_ts_considered,
                materialized_at
            ) values (
                :orgId,
                :date,
                :testedOperationsCount,
                :providerOnlyOperationsCount,
                :providerConsumerOperationsCount,
                :consumerOnlyOperationsCount,
                :mockedOperationsCount,
                :totalOperationsCountInCentralRepo,
                :latestBuildTsConsidered,
                :materializedAt
            )
            on duplicate key update
                tested_operations_count = values(tested_operations_count),
                provider_only_operations_count = values(provider_only_operations_count),
                provider_consumer_operations_count = values(provider_consumer_operations_count),
                consumer_only_operations_count = values(consumer_only_operations_count),
                mocked_operations_count = values(mocked_operations_count),
                total_operations_count_in_central_repo = values(total_operations_count_in_central_repo),
                latest_build_ts_considered = values(latest_build_ts_considered),
                materialized_at = values(materialized_at)
            """.trimIndent()
        )
            .setParameter("orgId", stats.orgId)
            .setParameter("date", stats.date)
            .setParameter("testedOperationsCount", stats.testedOperationsCount)
            .setParameter("providerOnlyOperationsCount", stats.providerOnlyOperationsCount)
            .setParameter("providerConsumerOperationsCount", stats.providerConsumerOperationsCount)
            .setParameter("consumerOnlyOperationsCount", stats.consumerOnlyOperationsCount)
            .setParameter("mockedOperationsCount", stats.mockedOperationsCount)
            .setParameter("totalOperationsCountInCentralRepo", stats.totalOperationsCountInCentralRepo)
            .setParameter("latestBuildTsConsidered", stats.latestBuildTsConsidered)
            .setParameter("materializedAt", stats.materializedAt)
            .executeUpdate()
    }

    /**
     * Only builds the entity, and nothing is stored by this method. materializedAt defaults to the
     * time of this call, not the time of storage.
     */
    fun createStats(
        orgId: String,
        date: LocalDate,
        testedOperationsCount: Int = 0,
        providerOnlyOperationsCount: Int = 0,
        providerConsumerOperationsCount: Int = 0,
        consumerOnlyOperationsCount: Int = 0,
        mockedOperationsCount: Int = 0,
        totalOperationsCountInCentralRepo: Int = 0,
        latestBuildTsConsidered: LocalDateTime? = null,
        materializedAt: LocalDateTime = LocalDateTime.now()
    ): OrgDailyStats {
        return OrgDailyStats(
            orgId = orgId,
            date = date,
            testedOperationsCount = testedOperationsCount,
            providerOnlyOperationsCount = providerOnlyOperationsCount,
            providerConsumerOperationsCount = providerConsumerOperationsCount,
            consumerOnlyOperationsCount = consumerOnlyOperationsCount,
            mockedOperationsCount = mockedOperationsCount,
            totalOperationsCountInCentralRepo = totalOperationsCountInCentralRepo,
            latestBuildTsConsidered = latestBuildTsConsidered,
            materializedAt = materializedAt
        )
    }
}
