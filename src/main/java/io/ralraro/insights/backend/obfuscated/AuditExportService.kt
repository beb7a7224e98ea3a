/*
 * Runs per organization: each run is saved up front, updated in memory while pages of events are
 * copied into export rows, and saved again at the end. Whatever goes wrong inside the paging loop
 * is caught, so one organization's failure does not stop the export for later ones.
 */
package io.ralraro.insights.backend.obfuscated

import io.ralraro.insights.backend.internal.models.domain.AuditEventExport
import io.ralraro.insights.backend.internal.models.domain.AuditExportRun
import io.ralraro.insights.backend.internal.models.domain.audit.AuditExportRunStatus
import org.apache.commons.lang3.exception.ExceptionUtils
import org.slf4j.LoggerFactory
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Service
import java.time.Instant

/**
 * Exports, for each organization whose audit config is enabled, the events not yet exported, in
 * batches, recording each run with its counts and status. A failed run queues a failure e-mail.
 */
@Service
class AuditExportService(
    private val orgAuditConfigRepository: OrgAuditConfigRepository,
    private val auditEventRepository: AuditEventRepository,
    private val auditEventExportRepository: AuditEventExportRepository,
    private val auditExportRunRepository: AuditExportRunRepository,
    private val outboundEmailService: OutboundEmailService,
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    fun runExport() {
        orgAuditConfigRepository.findEnabled().forEach { config ->
            val run = auditExportRunRepository.save(AuditExportRun(organization = config.organization))
            try {
                do {
                    // Always page 0, because the page index never changes. The loop advances only
                    // if events already saved as exported drop out of findUnexported's results.
                    val events = auditEventRepository.findUnexported(config.organization.id, PageRequest.of(0, config.batchSize))
                    auditEventExportRepository.saveAll(events.map { AuditEventExport(event = it, run = run) })
                    run.eventsExported += events.size
                    if (events.isNotEmpty()) run.batches++
                } while (events.size == config.batchSize)
                run.status = AuditExportRunStatus.COMPLETED
            } catch (e: Exception) {
                logger.error("Audit export failed for org {}", config.organization.id, e)
                run.status = AuditExportRunStatus.FAILED
                // Capped at 4000 characters; the exception's class name is used when it has no
                // message.
                run.errorMessage = (e.message ?: e.javaClass.simpleName).take(4000)
                outboundEmailService.queueAuditExportFailureEmail(
                    config.organization.name, config.organization.id, run.id, run.eventsExported, run.batches,
                    run.errorMessage!!, ExceptionUtils.getStackTrace(e)
                )
            }
            // Reached after both outcomes, so every run gets a finish time and its final status
            // and counts are stored.
            run.finishedAt = Instant.now()
            auditExportRunRepository.save(run)
        }
    }
}
