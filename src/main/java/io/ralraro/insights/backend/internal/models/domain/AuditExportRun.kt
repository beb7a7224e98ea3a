/*
 * Tracks one audit export pass for an organization: it starts as RUNNING with zero counters and
 * the time of construction as its start.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.domain.audit.AuditExportRunStatus
import jakarta.persistence.Entity
import jakarta.persistence.EnumType
import jakarta.persistence.Enumerated
import jakarta.persistence.Id
import jakarta.persistence.JoinColumn
import jakarta.persistence.ManyToOne
import jakarta.persistence.Table
import java.time.Instant
import java.util.UUID

/**
 * Status, counters, errorMessage and finishedAt are mutable so the same row can be updated as the
 * run goes on, while startedAt stays fixed from creation.
 */
@Entity
@Table(name = "audit_export_run")
class AuditExportRun(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    @Enumerated(EnumType.STRING)
    var status: AuditExportRunStatus = AuditExportRunStatus.RUNNING,
    var eventsExported: Int = 0,
    var batches: Int = 0,
    var errorMessage: String? = null,
    val startedAt: Instant = Instant.now(),
    var finishedAt: Instant? = null,
)
