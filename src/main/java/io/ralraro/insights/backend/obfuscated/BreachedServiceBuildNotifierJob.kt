/*
 * Sends build-usage threshold alert emails on a daily cron schedule. Spring exposes a recurring
 * task bean whose execution runs sendBreachedServiceBuildNotifications. That method walks every
 * build usage from the reporting service and queues one alert per organization email address.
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
class BreachedServiceBuildNotifierJob(
    private val thresholdReportingService: ThresholdReportingService,
    private val emailService: OutboundEmailService,
    @Value(value = "\${jobs.breached-service-build-usage-notifier-job.cron:0 0 0 * * *}") private val cronExpression: String = "0 0 0 * * *" // Every day at midnight
) {
    private val log: Logger = LoggerFactory.getLogger(BreachedServiceBuildNotifierJob::class.java)

    @Bean
    fun configureEmailNotificationCronJobForServiceBuild(): RecurringTask<Void> {
        // The task name identifies the job to the scheduler. The six-field cron, with seconds
        // first, defaults to midnight every day and can be overridden through the
        // jobs.breached-service-build-usage-notifier-job.cron property.
        return Tasks.recurring("breached-service-build-usage-notifier-job", Schedules.cron(cronExpression))
            .execute { taskInstance, executionContext ->
                log.info("Executing breached service build usage notification job")

                sendBreachedServiceBuildNotifications()

                log.info("Completed breached service build usage notification job")
            }
    }

    /**
     * Can be called directly without the scheduler.
     */
    fun sendBreachedServiceBuildNotifications() {
        thresholdReportingService.listBuildUsages().forEach { usage ->
            usage.organizationEmails.forEach { emailId ->
                runCatching {
                    emailService.queueBuildUsageAlertEmail(usage, emailId)
                }.onFailure { throwable ->
                    emailService.queueBuildUsageNotificationFailureEmail(usage.organizationName, emailId)
                    log.error("Failed while scheduling a notification email to {}", emailId, throwable)
                }
            }
        }
    }
}
