/*
 * A Spring configuration that registers the recurring db-scheduler task "audit-export-job", which
 * calls AuditExportService.runExport on a fixed delay.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class AuditExportJobConfig(
    private val auditExportService: AuditExportService,
    @Value("\${jobs.audit-export-job.interval:PT10M}")
    private val interval: String
) {

    companion object {
        const val taskName = "audit-export-job"
    }

    private val logger = LoggerFactory.getLogger(this::class.java)

    @Bean
    fun auditExportRecurringTask(): RecurringTask<Void?> {
        // With a fixed delay, the next run is timed from the end of the previous one, so a slow
        // export pushes later runs back.
        return Tasks.recurring(taskName, Schedules.fixedDelay(Duration.parse(interval)))
            .execute { instance: TaskInstance<Void?>, context: ExecutionContext ->
                logger.debug("Executing scheduled audit export job '{}'", taskName)
                auditExportService.runExport()
            }
    }
}
