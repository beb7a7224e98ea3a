/*
 * Looks up an organization's audit export runs in a given status, newest start first, with the
 * page limiting how many come back.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditExportRun
import io.ralraro.insights.backend.internal.models.domain.Organization
import io.ralraro.insights.backend.internal.models.domain.audit.AuditExportRunStatus
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.AuditExportRunRepository")
interface AuditExportRunRepository : JpaRepository<AuditExportRun, UUID> {
    @Suppress("SqlResolve")
    @Query(
        """
        SELECT r
        FROM AuditExportRun r
        WHERE r.organization = :organization
          AND r.status = :status
        ORDER BY r.startedAt DESC
        """,
    )
    /**
     * The organization is compared as an entity, so callers pass the entity rather than its id. A
     * page of size one returns the most recently started run in that status, or an empty list if
     * none exists.
     */
    fun findByOrganizationAndStatus(
        @Param("organization") organization: Organization,
        @Param("status") status: AuditExportRunStatus,
        pageable: Pageable,
    ): MutableList<AuditExportRun>
}
