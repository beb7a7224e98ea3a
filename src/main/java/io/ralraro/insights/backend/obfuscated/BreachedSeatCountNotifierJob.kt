/*
 * Sends seat-count threshold alert emails on a cron schedule. Spring exposes a recurring task bean
 * whose execution runs sendBreachedSeatCountNotifications. That method walks every usage the
 * reporting service lists and queues one alert for each address in that usage's organization
 * emails.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class BreachedSeatCountNotifierJob(
    private val thresholdReportingService: ThresholdReportingService,
    private val emailService: OutboundEmailService,
    @Value(value = "\${jobs.breached-seat-count-usage-notifier-job.cron:0 0 0 * * SUN}") private val cronExpression: String = "0 0 0 * * SUN" // Every Sunday at midnight
) {
    private val log: Logger = LoggerFactory.getLogger(BreachedSeatCountNotifierJob::class.java)

    @Bean
    fun configureEmailNotificationCronJob(): RecurringTask<Void> {
        // The task name identifies the job to the scheduler. The cron string has six fields, with
        // seconds first, so it can be overridden through the
        // jobs.breached-seat-count-usage-notifier-job.cron property.
        return Tasks.recurring("breached-seat-count-usage-notifier-job", Schedules.cron(cronExpression))
            .execute { taskInstance, executionContext ->
                log.info("Executing breached seat count usage notification job")

                sendBreachedSeatCountNotifications()

                log.info("Completed breached seat count usage notification job")
            }
    }

    /**
     * Can be called directly without the scheduler.
     */
    fun sendBreachedSeatCountNotifications() {
        thresholdReportingService.listSeatCountUsages().forEach { usage ->
            usage.organizationEmails.forEach { emailId ->
                runCatching {
                    emailService.queueSeatCountAlertEmail(usage, emailId)
                }.onFailure { throwable ->
                    emailService.queueSeatCountNotificationFailureEmail(usage.organizationName, emailId)
                    log.error("Failed while scheduling a notification email to {}", emailId, throwable)
                }
            }
        }
    }
}
