/*
 * Reads one organization's build-specification rows in four ways. It finds the spec ids with any
 * build up to a date, the newest rows for a spec optionally on one branch, the branches active for
 * a spec since a cutoff, and the row linking a spec to a single build.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BccBuildSpecification
import java.time.LocalDateTime
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.BccBuildSpecificationRepository")
interface BccBuildSpecificationRepository : CrudRepository<BccBuildSpecification, Long> {
    @Query(
        """
        SELECT DISTINCT bbs.specId FROM BccBuildSpecification bbs
        WHERE bbs.orgId = :orgId
          AND bbs.buildTs <= :endDate
        """,
    )
    /**
     * endDate is inclusive and there is no lower bound, so every spec built at or before it is
     * listed once.
     */
    fun findDistinctSpecIds(
        @Param("orgId") orgId: String,
        @Param("endDate") endDate: LocalDateTime,
    ): MutableList<String>

    @Query(
        """
        SELECT bbs FROM BccBuildSpecification bbs
        WHERE bbs.orgId = :orgId
          AND bbs.specId = :specId
          AND (:branchName IS NULL OR bbs.branchName = :branchName)
        ORDER BY bbs.buildTs DESC
        """,
    )
    /**
     * A null branchName disables the branch filter and returns rows from all branches newest
     * first; the Pageable decides how many.
     */
    fun findByOrgAndSpec(
        @Param("orgId") orgId: String,
        @Param("specId") specId: String,
        @Param("branchName") branchName: String?,
        pageable: org.springframework.data.domain.Pageable,
    ): MutableList<BccBuildSpecification>

    @Query(
        """
        /** We need one row per branch, ordered by the most recent build seen for that branch. */
        SELECT bbs.branchName FROM BccBuildSpecification bbs
        WHERE bbs.orgId = :orgId
          AND bbs.specId = :specId
          AND bbs.buildTs >= :cutoff
        GROUP BY bbs.branchName
        ORDER BY MAX(bbs.buildTs) DESC
        """,
    )
    /**
     * Branches are ranked by their latest build at or after the cutoff: main built at 10:00 and
     * 12:00 and feature at 11:00 give main, then feature.
     */
    fun findBranchNames(
        @Param("orgId") orgId: String,
        @Param("specId") specId: String,
        @Param("cutoff") cutoff: LocalDateTime,
    ): MutableList<String>

    @Suppress("UNUSED")
    @Query(
        """
        SELECT bbs FROM BccBuildSpecification bbs
        JOIN FETCH bbs.bccBuild bb
        WHERE bbs.orgId = :orgId
          AND bbs.specId = :specId
          AND bb.id = :buildId
        """,
    )
    /**
     * JOIN FETCH loads the linked build in the same query, and the result is null when no row
     * matches orgId, specId and buildId together.
     */
    fun findByBuildId(
        @Param("orgId") orgId: String,
        @Param("specId") specId: String,
        @Param("buildId") buildId: Long,
    ): BccBuildSpecification?
}
