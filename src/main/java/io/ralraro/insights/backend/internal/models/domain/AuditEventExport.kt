/*
 * Records that one audit event was exported by one export run, and when.
 */
package io.ralraro.insights.backend.internal.models.domain

import jakarta.persistence.Entity
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.OneToOne
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * Each export row maps to a single event one-to-one, while many export rows can share one run
 * through the many-to-one join.
 */
@Entity
@Table(name = "audit_event_export")
class AuditEventExport(
    @Id
    val id: UUID = UUID.randomUUID(),
    @OneToOne
    @JoinColumn(name = "event_id")
    val event: AuditEvent,
    @ManyToOne
    @JoinColumn(name = "run_id")
    val run: AuditExportRun,
    val exportedTs: Instant = Instant.now(),
)
