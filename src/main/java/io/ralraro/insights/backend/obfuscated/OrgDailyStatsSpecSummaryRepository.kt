/*
 * Keeps per-spec summaries of an organization's daily stats, read in specPath order and rewritten
 * a whole day at a time.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsSpecSummary
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.time.LocalDate

@Repository
@Qualifier("ralraro.OrgDailyStatsSpecSummaryRepository")
class OrgDailyStatsSpecSummaryRepository(
    @PersistenceContext private val entityManager: EntityManager
) {
    /**
     * Results come sorted by specPath, so callers get a stable order for the day.
     */
    fun findSpecSummaries(orgId: String, date: LocalDate): List<OrgDailyStatsSpecSummary> {
        return entityManager.createQuery(
            """
            select s
            from OrgDailyStatsSpecSummary s
            where s.orgId = :orgId
              and s.date = :date
            order by s.specPath asc
            """.trimIndent(),
            OrgDailyStatsSpecSummary::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("date", date)
            .resultList
    }

    /**
     * Deletes by the orgId and date arguments, then persists each summary with whatever keys it
     * carries; an empty list just clears the day. Needs an active transaction.
     */
    fun replaceSpecSummaries(orgId: String, date: LocalDate, summaries: List<OrgDailyStatsSpecSummary>) {
        entityManager.createQuery(
            """
            delete
            from OrgDailyStatsSpecSummary s
            where s.orgId = :orgId
              and s.date = :date
            """.trimIndent()
        )
            .setParameter("orgId", orgId)
            .setParameter("date", date)
            .executeUpdate()

        // The persisted entities are inserted at flush, after the delete has already run in the
        // database.
        summaries.forEach(entityManager::persist)
    }
}
