/*
 * Everything needed to record one audit event. Severity defaults from the event type through
 * AuditEventSeverity.from, and the timestamp defaults to construction time.
 */
package io.ralraro.insights.backend.internal.models.domain.audit

import io.ralraro.insights.backend.internal.models.domain.Organization
import java.time.Instant

data class AuditWriteRequest(
    val organization: Organization,
    val eventType: AuditEventType,
    val severity: AuditEventSeverity = AuditEventSeverity.from(eventType),
    val summary: String,
    val actor: AuditActor,
    val target: AuditTarget,
    val details: AuditEventDetails,
    val eventInstant: Instant = Instant.now(),
)
