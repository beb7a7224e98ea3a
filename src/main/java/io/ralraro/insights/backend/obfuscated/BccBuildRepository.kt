/*
 * Pages through BccBuild rows by processing status, oldest buildTs first, with findPending as a
 * shortcut for the PENDING status.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.BccBuild
import io.ralraro.insights.backend.internal.models.domain.ProcessingStatus
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.CrudRepository
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.BccBuildRepository")
interface BccBuildRepository : CrudRepository<BccBuild, Long> {
    /**
     * Find BccBuilds by processing status with pagination support.
     */
    @Query(
        """
        SELECT bb FROM BccBuild bb
        WHERE bb.processingStatus = :status
        ORDER BY bb.buildTs ASC
        """,
    )
    fun findByProcessingStatus(
        @Param("status") status: ProcessingStatus,
        pageable: org.springframework.data.domain.Pageable,
    ): MutableList<BccBuild>

    /**
     * Kotlin default interface method that delegates to the query above with PENDING, so pending
     * builds come back oldest first and the page size caps each batch.
     */
    fun findPending(pageable: org.springframework.data.domain.Pageable): MutableList<BccBuild> =
        findByProcessingStatus(ProcessingStatus.PENDING, pageable)
}
