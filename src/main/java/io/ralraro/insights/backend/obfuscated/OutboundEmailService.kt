/*
 * Stores outbound emails and delivers them later through a db-scheduler task, so callers never
 * wait on the mail server. Each queue method builds a subject and body, usually through
 * EmailTemplateRenderer, wraps them in an OutboundEmail and passes it to scheduleOutboundEmail.
 * That method saves the record in its own transaction and, if a Scheduler bean exists, schedules a
 * "send-email" task instance whose data is the saved record's id. When the task runs,
 * sendOutboundEmail loads the record, sends it through MailSender and stores either sentAt or the
 * failure details. A failed send is rethrown so retryFailureHandler can reschedule it.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.Scheduler
import com.github.kagkarlsson.scheduler.task.CompletionHandler
import com.github.kagkarlsson.scheduler.task.FailureHandler
import com.github.kagkarlsson.scheduler.task.TaskDescriptor
import com.github.kagkarlsson.scheduler.task.helper.CustomTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks

import io.ralraro.insights.backend.internal.models.domain.OrgLicenseConfig
import io.ralraro.insights.backend.internal.models.domain.OutboundEmail
import io.ralraro.insights.backend.internal.models.domain.User
import io.ralraro.insights.backend.internal.models.dtos.license.UpdateLicenseConfigRequest

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

import org.apache.commons.lang3.exception.ExceptionUtils
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.mail.MailSender
import org.springframework.stereotype.Service
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.TransactionTemplate

/**
 * Recipients for the license-change, audit-export and SCIM notifications come from configuration.
 * The alert, password-reset, invite and generic methods take the recipient from their arguments,
 * and the two notification-failure methods send to senderAddress itself.
 */
@Qualifier("ralraro.emailService")
@Service
class OutboundEmailService(
    private val schedulerProvider: ObjectProvider<Scheduler>,
    private val mailSender: MailSender,
    private val templateRenderer: EmailTemplateRenderer,
    private val outboundEmailRepository: OutboundEmailRepository,
    @param:Value("\${mail.sender-address}") private val senderAddress: String,
    @param:Value("\${mail.license-change-notification-recipient}") private val licenseChangeRecipient: String,
    @param:Value("\${mail.audit-export-failure-notification-recipient}") private val auditExportFailureRecipient: String,
    @param:Value("\${mail.scim-membership-hydration-failure-notification-recipient}") private val scimHydrationFailureRecipient: String,
    transactionManager: PlatformTransactionManager
) {
    /**
     * With REQUIRES_NEW, the saved record commits independently of any caller transaction, so a
     * later rollback in the caller does not remove a queued email.
     */
    private val transactionTemplate = TransactionTemplate(transactionManager).apply {
        propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW
    }
    private val logger = LoggerFactory.getLogger(this.javaClass)

    /**
     * This one descriptor both defines the task and creates its instances in
     * scheduleOutboundEmail, so the task name and data type always match.
     */
    val sendEmailTaskDescriptor: TaskDescriptor<UUID> = TaskDescriptor.of("send-email", UUID::class.java)
    /**
     * After a failed execution the task is rescheduled with exponential backoff starting at one
     * minute. MaxRetriesFailureHandler stops rescheduling once 5 retries are used up.
     */
    private val retryFailureHandler = FailureHandler.MaxRetriesFailureHandler<UUID>(5, FailureHandler.ExponentialBackoffFailureHandler(Duration.of(1, ChronoUnit.MINUTES)))

    /**
     * The execute lambda returns sendOutboundEmail's CompletionHandler, and exceptions it throws
     * reach retryFailureHandler.
     */
    @Bean
    fun sendEmailTask(): CustomTask<UUID> = Tasks.custom(sendEmailTaskDescriptor)
        .onFailure(retryFailureHandler)
        .execute { taskInstance, _ ->
            sendOutboundEmail(taskInstance.data)
        }

    /**
     * Every normal exit returns OnCompleteRemove, so the task instance is deleted, not repeated.
     * Only a thrown exception leads to a retry.
     */
    fun sendOutboundEmail(id: UUID): CompletionHandler<UUID> {
        // A missing record cannot be sent, and retrying would not change that, so the task is
        // dropped.
        val email = outboundEmailRepository.findById(id).orElse(null)
        if (email == null) {
            logger.warn("Outbound email record {} not found; dropping send task", id)
            return CompletionHandler.OnCompleteRemove()
        }

        // Each schedule call creates a task instance with a random id, so one record can have more
        // than one task. The sentAt check stops a record from being sent again once its sentAt has
        // been saved.
        if (email.sentAt != null) {
            logger.info("Outbound email {} already sent at {}; dropping duplicate task", email.id, email.sentAt)
            return CompletionHandler.OnCompleteRemove()
        }

        return try {
            // sentAt is set only after send returns without throwing.
            mailSender.send(email.toSimpleMailMessage())
            email.sentAt = Instant.now()
            email.lastFailureMessage = null
            email.updatedTs = Instant.now()
            outboundEmailRepository.save(email)
            CompletionHandler.OnCompleteRemove()
        } catch (ex: Throwable) {
            email.failureCount += 1
            // If the exception has no message, its simple class name is stored instead, for
            // example "NullPointerException". Either value is cut to its first 4000 characters.
            email.lastFailureMessage = (ex.message ?: ex.javaClass.simpleName).take(4000)
            email.updatedTs = Instant.now()
            outboundEmailRepository.save(email)
            logger.error("Failed to send outbound email id={}", email.id, ex)
            throw ex
        }
    }

    fun queueLicenseUpdateEmail(
        config: OrgLicenseConfig,
        request: UpdateLicenseConfigRequest,
        user: User
    ) {
        // The body is rendered before anything is saved. If the renderer throws, for example
        // because a template property is missing, no record is stored and no task is scheduled.
        val body = templateRenderer.renderLicenseUpdateEmail(config, request, user)
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(licenseChangeRecipient),
                subject = "Ralraro License Updated for ${config.organization.name}",
                body = body
            )
        )
        logger.info("Scheduled license configuration update email to {}", licenseChangeRecipient)
    }

    fun queueAuditExportFailureEmail(
        organizationName: String,
        organizationId: String,
        runId: UUID,
        eventsExported: Int,
        batches: Int,
        errorMessage: String,
        errorStackTrace: String
    ) {
        // The caller supplies the error text and stack trace as strings, and they go into the
        // template unchanged.
        val body = templateRenderer.renderAuditExportFailureEmail(
            organizationName = organizationName,
            organizationId = organizationId,
            runId = runId,
            eventsExported = eventsExported,
            batches = batches,
            errorMessage = errorMessage,
            errorStackTrace = errorStackTrace
        )
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(auditExportFailureRecipient),
                subject = "Ralraro Audit Export Failed for $organizationName",
                body = body
            )
        )
        logger.info("Scheduled audit export failure email for org {} run {}", organizationId, runId)
    }

    fun queueScimHydrationFailureEmail(organizationId: String, exception: Exception) {
        // The message falls back to the exception's simple class name. ExceptionUtils produces the
        // full stack trace text, including causes, for the template.
        val message = exception.message ?: exception.javaClass.simpleName
        val stackTrace = ExceptionUtils.getStackTrace(exception)
        val body = templateRenderer.renderScimHydrationFailureEmail(
            organizationId = organizationId,
            errorMessage = message,
            errorStackTrace = stackTrace
        )
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(scimHydrationFailureRecipient),
                subject = "Ralraro SCIM Membership Hydration Failed for org $organizationId",
                body = body
            )
        )
        logger.info("Scheduled SCIM membership hydration failure email for org {}", organizationId)
    }

    /**
     * The email goes to data.email, and the body holds the reset link built by the renderer.
     */
    fun queuePasswordResetEmail(data: PasswordResetEmailData) {
        val body = templateRenderer.renderPasswordResetEmail(data)
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(data.email),
                subject = "Ralraro Insights Password Reset",
                body = body
            )
        )
        logger.info("Scheduled password reset email for {}", data.email)
    }

    fun queueInviteEmail(invite: OrgInvitation) {
        val body = templateRenderer.renderInviteEmail(invite)
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(invite.email),
                subject = "Ralraro Insights Invitation",
                body = body
            )
        )
        logger.info("Scheduled org invite email for {}", invite.email)
    }

    /**
     * Unlike the queue methods above, the two alert methods take the recipient from the caller and
     * log nothing after scheduling.
     */
    fun queueSeatCountAlertEmail(alert: ThresholdReportingService.SeatCountUsage, recipient: String) {
        val body = templateRenderer.renderSeatCountAlertEmail(alert)
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(recipient),
                subject = "Ralraro License Alert: Seat Count Threshold Breached",
                body = body
            )
        )
    }

    fun queueBuildUsageAlertEmail(alert: ThresholdReportingService.ServiceBuildUsage, recipient: String) {
        val body = templateRenderer.renderBuildUsageAlertEmail(alert)
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(recipient),
                subject = "Ralraro License Alert: Service Build Usage Threshold Breached",
                body = body
            )
        )
    }

    /**
     * The body is a fixed string with no template. Because the recipient is senderAddress, the
     * failure notice goes back to the sending mailbox.
     */
    fun queueSeatCountNotificationFailureEmail(recipientName: String, recipientEmail: String) {
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(senderAddress),
                subject = "Insights Seat Count Threshold Notification Failure",
                body = "Failed to send seat count threshold notification to $recipientName <$recipientEmail>."
            )
        )
    }

    fun queueBuildUsageNotificationFailureEmail(recipientName: String, recipientEmail: String) {
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(senderAddress),
                subject = "Insights Service Build Usage Threshold Notification Failure",
                body = "Failed to send service build usage threshold notification to $recipientName <$recipientEmail>."
            )
        )
    }

    /**
     * The subject and body are sent exactly as given, with no template rendering.
     */
    fun queueEmail(recipient: String, subject: String, body: String) {
        scheduleOutboundEmail(
            OutboundEmail.create(
                senderAddress = senderAddress,
                recipientAddresses = listOf(recipient),
                subject = subject,
                body = body
            )
        )
    }

    /**
     * The return value is whatever transactionTemplate.execute returns for the lambda: Unit, or
     * null.
     */
    fun scheduleOutboundEmail(email: OutboundEmail): Unit? =
        transactionTemplate.execute {
            // The record is saved first so that its generated id can be used as the task data.
            val savedEmail = outboundEmailRepository.save(email)
            // If no Scheduler bean is available, the record is still saved but no task is
            // scheduled for it.
            schedulerProvider.ifAvailable { scheduler ->
                try {
                    // The instance id is a fresh random UUID, so every call adds a new task
                    // instance. With scheduledTo(Instant.now()), the task is due at once.
                    scheduler.schedule(
                        sendEmailTaskDescriptor.instance(UUID.randomUUID().toString()).data(savedEmail.id).scheduledTo(Instant.now())
                    )
                } catch (e: Exception) {
                    // A scheduling failure is only logged. The transaction still commits the saved
                    // record, which keeps a null sentAt.
                    logger.error("Failed to schedule send-email task for outbound email id={}", savedEmail.id, e)
                }
            }
        }
}
