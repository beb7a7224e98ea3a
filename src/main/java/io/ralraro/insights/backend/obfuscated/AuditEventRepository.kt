/*
 * Queries one organization's audit events three ways, each ordered by eventSeq and sized by the
 * caller's Pageable. The first is a newest-first filtered listing, the second an oldest-first list
 * of events lacking an export record, and the third an oldest-first scan from a cutoff. Cursors
 * are event ids whose eventSeq the query looks up, so a page starts strictly past the given event.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditEvent
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import java.time.Instant
import java.util.UUID
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.data.domain.Pageable
import org.springframework.data.jpa.repository.JpaRepository
import org.springframework.data.jpa.repository.Query
import org.springframework.data.repository.query.Param
import org.springframework.stereotype.Repository

@Repository
@Qualifier("ralraro.AuditEventRepository")
interface AuditEventRepository : JpaRepository<AuditEvent, UUID> {
    @Suppress("SqlResolve")
    @Query(
        """
        SELECT a
        FROM AuditEvent a
        WHERE a.organization.id = :orgId
          AND (
            :cursorEventId IS NULL OR (
              a.eventSeq < (SELECT c.eventSeq FROM AuditEvent c WHERE c.id = :cursorEventId)
            )
          )
          AND (:type IS NULL OR a.type = :type)
          AND (:fromTs IS NULL OR a.eventTs >= :fromTs)
          AND (:toTs IS NULL OR a.eventTs <= :toTs)
        ORDER BY a.eventSeq DESC
        """,
    )
    /**
     * Each null filter is skipped, and the time bounds are inclusive. With a cursor whose eventSeq
     * is 50, only events at 49 or lower return, so the cursor row is not repeated. An id matching
     * no event makes the comparison null and yields no rows.
     */
    fun findFiltered(
        @Param("orgId") orgId: String,
        @Param("cursorEventId") cursorEventId: UUID?,
        @Param("type") type: AuditEventType?,
        @Param("fromTs") fromTs: Instant?,
        @Param("toTs") toTs: Instant?,
        pageable: Pageable,
    ): MutableList<AuditEvent>

    @Suppress("SqlResolve")
    @Query(
        """
        SELECT a
        FROM AuditEvent a
        WHERE a.organization.id = :orgId
          AND NOT EXISTS (
            SELECT 1
            FROM AuditEventExport ae
            WHERE ae.event.id = a.id
          )
        ORDER BY a.eventSeq ASC
        """,
    )
    /**
     * Events drop out once an AuditEventExport references them, so asking for the first page again
     * after recording exports yields the next unexported events.
     */
    fun findUnexported(
        @Param("orgId") orgId: String,
        pageable: Pageable,
    ): MutableList<AuditEvent>

    @Suppress("SqlResolve")
    @Query(
        """
        SELECT a
        FROM AuditEvent a
        WHERE a.organization.id = :orgId
          AND a.eventTs >= :cutoffTs
          AND (
            :cursorEventId IS NULL OR (
              a.eventSeq > (SELECT c.eventSeq FROM AuditEvent c WHERE c.id = :cursorEventId AND c.organization.id = :orgId)
            )
          )
        ORDER BY a.eventSeq ASC
        """,
    )
    /**
     * The cutoff is inclusive, and the cursor lookup is also limited to orgId, so a cursor id from
     * another organization matches nothing and yields no rows.
     */
    fun findAfterCutoff(
        @Param("orgId") orgId: String,
        @Param("cursorEventId") cursorEventId: UUID?,
        @Param("cutoffTs") cutoffTs: Instant,
        pageable: Pageable,
    ): MutableList<AuditEvent>
}
