/*
 * Counts and lists an organization's central repo builds: a total inside an open time window,
 * per-day counts within a closed range, and status-based paging oldest first with findPending as
 * the PENDING shortcut.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.CentralRepoBuild
import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.CentralRepoBuildRepository")
interface CentralRepoBuildRepository : CrudRepository<CentralRepoBuild, Long> {
    @Query(
        value = """
        SELECT COUNT(crb) FROM CentralRepoBuild crb 
        WHERE crb.orgId = :orgId AND crb.buildTs < :now AND crb.buildTs > :fromTs
        """,
    )
    /**
     * Both bounds are exclusive: with fromTs 09:00 and now 10:00, builds at exactly 09:00 or 10:00
     * are not counted.
     */
    fun countBetween(@Param("orgId") orgId: String, @Param("now") now: LocalDateTime, @Param("fromTs") fromTs: LocalDateTime): Long

    @Suppress("SqlResolve")
    @Query(
        """
        SELECT DATE(crb.buildTs) as date, COUNT(crb) as count
        FROM CentralRepoBuild crb
        WHERE crb.orgId = :orgId AND crb.buildTs >= :startDate AND crb.buildTs <= :endDate
        GROUP BY DATE(crb.buildTs)
        ORDER BY DATE(crb.buildTs) ASC
        """,
    )
    /**
     * Both bounds are inclusive and days come back in ascending order; a day with no builds
     * produces no row, so the list can have gaps.
     */
    fun findDailyCounts(
        @Param("orgId") orgId: String,
        @Param("startDate") startDate: LocalDateTime,
        @Param("endDate") endDate: LocalDateTime,
    ): MutableList<DailyBuildCount>

    /**
     * Find CentralRepoBuild records by processing status with pagination support.
     */
    @Query(
        """
        SELECT crb FROM CentralRepoBuild crb
        WHERE crb.processingStatus = :status
        ORDER BY crb.buildTs ASC
    """,
    )
    /**
     * Oldest buildTs first, so walking the pages handles builds in the order they happened.
     */
    fun findByProcessingStatus(
        @Param("status") status: ProcessingStatus,
        pageable: org.springframework.data.domain.Pageable,
    ): MutableList<CentralRepoBuild>

    /**
     * Delegates to findByProcessingStatus with PENDING.
     */
    fun findPending(pageable: org.springframework.data.domain.Pageable): MutableList<CentralRepoBuild> =
        findByProcessingStatus(ProcessingStatus.PENDING, pageable)
}
