/*
 * Registers a recurring task that hands each run to the legacy build-usage backfiller with the
 * configured batch size. Runs are separated by a fixed delay.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.time.Duration

@Component
/**
 * Runs the legacy service-build usage backfill in batches of [batchSize] on a fixed delay.
 */
class LegacyBackfillScheduler(
    private val legacyBuildUsageBackfiller: LegacyBuildUsageBackfiller,
    @Value("\${insights.jobs.legacy-service-build-usage-backfill-job.interval:PT1M}")
    private val interval: String = "PT1M",
    @Value("\${insights.jobs.legacy-service-build-usage-backfill-job.batch-size:500}")
    private val batchSize: Int = 500
) {
    companion object LegacyBackfillCompanion {
        /**
         * The scheduler name under which the recurring task is registered.
         */
        const val JOB_NAME = "legacy-service-build-usage-backfill-job"
    }

    @Bean
    fun processLegacyServiceBuildUsageBackfillTask(): RecurringTask<Void> {
        // The interval is an ISO-8601 duration, PT1M by default. Each run only passes batchSize,
        // 500 by default, so how much is done per run and when backfilling finishes depend on the
        // backfiller.
        return Tasks.recurring(JOB_NAME, Schedules.fixedDelay(Duration.parse(interval)))
            .execute { taskInstance, executionContext ->
                legacyBuildUsageBackfiller.backfill(batchSize)
            }
    }
}
