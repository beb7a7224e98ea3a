/*
 * Schedules a recurring job that either backfills org daily stats or, once no backfill is pending,
 * materializes the current day's stats. Each run calls materialize, which asks statsBackfill
 * first. It calls statsMaterializer only when the backfill reports zero processed days.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import java.time.ZonedDateTime
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.OrgSnapshotScheduler")
class OrgSnapshotScheduler(
    private val statsBackfill: OrgDailyStatsBackfill,
    private val statsMaterializer: OrgSnapshotMaterializer,

    @Value("\${insights.jobs.org-daily-stats-materialization-job.interval:PT5M}")
    private val interval: String = "PT5M",

    @Value("\${insights.jobs.org-daily-stats-materialization-job.batch-size:300}")
    private val batchSize: Int = 300
) {
    companion object {
        const val JOB_NAME = "org-daily-stats-materialization-job"
    }

    private val logger = LoggerFactory.getLogger(javaClass)

    @Bean
    fun processOrgSnapshotTask(): RecurringTask<Void> {
        // With a fixed delay, the next run starts one interval (default five minutes) after the
        // previous run ends.
        return Tasks.recurring(
            JOB_NAME,
            Schedules.fixedDelay(
                Duration.parse(interval)
            )
        ).execute(::runSnapshotJob)
    }

    fun materialize(now: ZonedDateTime = DateTimeConverter.now()) {
        val targetDateTime = now.toLocalDateTime()

        // A positive day count ends the run early. For example, a backfill of 3 days logs and
        // returns, leaving the current day for a later run. batchSize is passed to every backfill
        // call.
        val backfilledDays = statsBackfill.backfill(batchSize, targetDateTime)
        if (backfilledDays > 0) {
            logger.info("Processed org_daily_stats backfill days={} at={}", backfilledDays, targetDateTime)
            return
        }

        // The date and the date-time both come from the same now, so the materialized day matches
        // targetDateTime.
        val targetDate = now.toLocalDate()
        val updated = statsMaterializer.materializeDailyStats(targetDate, targetDateTime)
        logger.info("Materialized current-day org_daily_stats rows={} date={}", updated, targetDate)
    }

    private fun runSnapshotJob(
        @Suppress("UNUSED_PARAMETER") taskInstance: TaskInstance<Void>,
        @Suppress("UNUSED_PARAMETER") executionContext: ExecutionContext
    ) {
        materialize()
    }
}
