/*
 * Stores service builds keyed by Long and supports their processing and reporting. Pending builds
 * are paged out oldest first. A build is read as a light projection, or deleted, only when it
 * belongs to the given organization. The previous build of the same repository is found by id
 * order. Other queries move older builds onto a project and count builds per day or within a time
 * window.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.DailyBuildCount
import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import io.ralraro.insights.backend.internal.models.domain.ServiceBuild
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.Modifying
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional
import java.time.LocalDateTime

@Repository
@Qualifier("ralraro.ServiceBuildRepository")
interface ServiceBuildRepository : CrudRepository<ServiceBuild, Long> {

    /**
     * Default interface method, so Spring Data does not derive a query from its name. It delegates
     * to findByStatus with PENDING, and the Pageable bounds the batch size.
     */
    fun findPendingBuilds(pageable: Pageable): List<ServiceBuild> =
        findByStatus(ProcessingStatus.PENDING, pageable)

    @Query("""
        SELECT sb FROM ServiceBuild sb
        WHERE sb.processingStatus = :status
        ORDER BY sb.buildTs ASC
    """)
    /**
     * Oldest buildTs first, so a page of size n holds the n oldest builds in that status.
     */
    fun findByStatus(@Param("status") status: ProcessingStatus, pageable: Pageable): List<ServiceBuild>

    @Query("""
        SELECT
            sb.id AS id,
            sb.orgId AS orgId,
            sb.repoId AS repoId,
            sb.repoName AS repoName,
            sb.branchName AS branchName
        FROM ServiceBuild sb
        WHERE sb.id = :buildId
          AND sb.orgId = :orgId
        """)
    /**
     * The select aliases must match the property names of ServiceBuildSummaryProjection for the
     * projection to fill them. Filtering on orgId as well as id makes another organization's build
     * return null, the same as a missing id.
     */
    fun findSummaryById(@Param("buildId") buildId: Long, @Param("orgId") orgId: String): ServiceBuildSummaryProjection?

    interface ServiceBuildSummaryProjection {
        // Each property is filled from the select alias of the same name.
        val id: Long
        val orgId: String
        val repoId: String
        val repoName: String
        val branchName: String
    }

    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("""
        DELETE FROM ServiceBuild sb
        WHERE sb.id = :buildId
          AND sb.orgId = :orgId
        """)
    /**
     * Returns 0 when the id is unknown or belongs to another organization, so the count tells
     * callers whether anything was removed. Flushing before and clearing after keep loaded
     * entities from disagreeing with the database.
     */
    fun deleteByIdAndOrgId(@Param("buildId") buildId: Long, @Param("orgId") orgId: String): Int

    @Query(value = """
        SELECT *
        FROM service_build
        WHERE org_id = :orgId
          AND repo_id = :repoId
          AND id < :currentServiceBuildId
        ORDER BY id DESC
        LIMIT 1
        """, nativeQuery = true)
    /**
     * Native SQL with LIMIT 1 returns the highest id below the current one for the same
     * organization and repository. It returns null when the current build is the first. Ordering
     * is by id, not buildTs. Example: builds 5, 9 and 12 with current id 12 gives build 9.
     */
    fun findPreviousBuild(@Param("orgId") orgId: String,
                          @Param("repoId") repoId: String,
                          @Param("currentServiceBuildId") currentServiceBuildId: Long): ServiceBuild?

    @Transactional
    @Modifying
    @Query("""
        UPDATE ServiceBuild sb
        SET sb.projectId = :projectId
        WHERE sb.orgId = :orgId
          AND sb.repoId = :repoId
          AND sb.id < :currentServiceBuildId
          AND sb.projectId = sb.repoId
        """)
    /**
     * Only older builds whose projectId still equals their repoId are moved to projectId, and the
     * number updated is returned. Example: builds 3 and 7 have projectId equal to repoId, build 9
     * has project P, and the current id is 10. Only builds 3 and 7 change.
     */
    fun reassignProject(@Param("orgId") orgId: String,
                        @Param("repoId") repoId: String,
                        @Param("projectId") projectId: String,
                        @Param("currentServiceBuildId") currentServiceBuildId: Long): Int

    @Query("""
        SELECT DATE(sb.buildTs) as date, COUNT(sb) as count
        FROM ServiceBuild sb
        WHERE sb.orgId = :orgId AND sb.buildTs >= :startDate AND sb.buildTs <= :endDate
        GROUP BY DATE(sb.buildTs)
        ORDER BY DATE(sb.buildTs) ASC
        """)
    /**
     * Both bounds are inclusive. Days with no builds produce no row rather than a zero count. Rows
     * are returned in date order and mapped to DailyBuildCount through the date and count aliases.
     */
    fun findDailyBuildCounts(@Param("orgId") orgId: String,
                             @Param("startDate") startDate: LocalDateTime,
                             @Param("endDate") endDate: LocalDateTime): List<DailyBuildCount>

    @Query("""
        SELECT COUNT(sb) FROM ServiceBuild sb
        WHERE sb.orgId = :orgId AND sb.buildTs < :now AND sb.buildTs > :fromTs
        """)
    /**
     * Both bounds are exclusive, unlike findDailyBuildCounts, so a build exactly at fromTs or at
     * now is not counted. The first time parameter is the upper bound.
     */
    fun countBuildsBetween(@Param("orgId") orgId: String,
                           @Param("now") now: LocalDateTime,
                           @Param("fromTs") fromTs: LocalDateTime): Long

    @Query(value = """
        SELECT service_build.*
        FROM service
        INNER JOIN service_build ON service.service_build_id = service_build.id
        WHERE service.id = :serviceId
    """, nativeQuery = true)
    /**
     * Follows service.service_build_id to the build. The return type is non-null, so a service id
     * with no matching build surfaces as an exception instead of null.
     */
    fun findBuildByServiceId(@Param("serviceId") serviceId: Long): ServiceBuild
}
