/*
 * Persists audit write requests as audit event rows, and runs arbitrary blocks inside a
 * programmatic transaction.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditEvent
import io.ralraro.insights.backend.internal.models.domain.audit.AuditWriteRequest
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Writes audit events, storing the details as JSON.
 */
@Service
class AuditService(
    private val auditEventRepository: AuditEventRepository,
    transactionManager: PlatformTransactionManager,
) {
    private val transactionTemplate = TransactionTemplate(transactionManager)

    /**
     * Copies actor and target into flat columns and serializes the details' map form with the
     * shared object mapper. Returns the saved entity.
     */
    fun record(request: AuditWriteRequest): AuditEvent = auditEventRepository.save(
        AuditEvent(
            organization = request.organization,
            type = request.eventType,
            severity = request.severity,
            summary = request.summary,
            actorType = request.actor.actorType,
            actorId = request.actor.actorId,
            actorEmail = request.actor.actorEmail,
            targetType = request.target.targetType,
            targetId = request.target.targetId,
            details = JacksonConfig.getObjectMapper().writeValueAsString(request.details.toMap()),
            eventTs = request.eventInstant,
        )
    )

    /**
     * TransactionTemplate commits when the block returns and rolls back if it throws a runtime
     * exception or error. The block's result is cast to T.
     */
    fun <T> runInTransaction(block: () -> T): T = transactionTemplate.execute { block() } as T
}
