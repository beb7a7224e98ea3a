/*
 * Spring Data repository for audit event export records keyed by UUID.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditEventExport
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.jpa.repository.EntityGraph
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.AuditEventExportRepository")
interface AuditEventExportRepository : JpaRepository<AuditEventExport, UUID> {
    /**
     * The entity graph loads each export's event and that event's organization in the same query,
     * instead of fetching them separately per row.
     */
    @EntityGraph(attributePaths = ["event", "event.organization"])
    override fun findAll(): MutableList<AuditEventExport>
}
