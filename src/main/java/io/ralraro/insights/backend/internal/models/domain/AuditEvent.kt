/*
 * Maps one row of the audit_event table: an audit record of an organization with its type,
 * severity, actor, target, free-text details and event time. The id is a random UUID made when the
 * object is built, not one issued by the database.
 */
package io.ralraro.insights.backend.internal.models.domain

import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventSeverity
import io.ralraro.insights.backend.internal.models.domain.audit.AuditEventType
import io.ralraro.insights.backend.internal.models.domain.audit.AuditTargetType
import jakarta.persistence.Column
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
 * Type, severity and target type are stored by enum name, so renaming a constant of those enums
 * would leave rows already stored under the old name unreadable.
 */
@Entity
@Table(name = "audit_event")
class AuditEvent(
    @Id
    val id: UUID = UUID.randomUUID(),
    @ManyToOne
    @JoinColumn(name = "org_id")
    val organization: Organization,
    @Enumerated(EnumType.STRING)
    @Column(name = "event_type")
    val type: AuditEventType,
    @Enumerated(EnumType.STRING)
    val severity: AuditEventSeverity,
    val summary: String,
    val actorType: String,
    val actorId: String?,
    val actorEmail: String?,
    @Enumerated(EnumType.STRING)
    val targetType: AuditTargetType,
    val targetId: String,
    val details: String,
    val eventTs: Instant,
) {
    /** Assigned by the database in insertion order; it orders events and serves as a cursor. */
    @Column(insertable = false, updatable = false)
    val eventSeq: Long? = null
}
