/*
 * Stores one daily stats export per organization and date through JPA, reading it back and
 * replacing it by deleting, then inserting.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.OrgDailyStatsExport
import jakarta.persistence.EntityManager
import jakarta.persistence.PersistenceContext
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Repository
import java.time.LocalDate

@Repository
@Qualifier("ralraro.OrgDailyStatsExportRepository")
class OrgDailyStatsExportRepository(
    @PersistenceContext private val entityManager: EntityManager
) {
    /**
     * singleOrNull returns null both when no row matches and when several rows match.
     */
    fun findByOrgIdAndDate(orgId: String, date: LocalDate): OrgDailyStatsExport? {
        return entityManager.createQuery(
            """
            select e
            from OrgDailyStatsExport e
            where e.orgId = :orgId
              and e.date = :date
            """.trimIndent(),
            OrgDailyStatsExport::class.java
        )
            .setParameter("orgId", orgId)
            .setParameter("date", date)
            .resultList
            .singleOrNull()
    }

    /**
     * The bulk delete runs first and hits the database at once, so the export persisted afterwards
     * is not removed by it. Both steps need an active transaction.
     */
    fun replaceExport(export: OrgDailyStatsExport) {
        entityManager.createQuery(
            """
            delete
            from OrgDailyStatsExport e
            where e.orgId = :orgId
              and e.date = :date
            """.trimIndent()
        )
            .setParameter("orgId", export.orgId)
            .setParameter("date", export.date)
            .executeUpdate()
        entityManager.persist(export)
    }
}
