/*
 * Runs a recurring job that processes pending SCIM membership hydration work one organization at a
 * time. Each run passes batchSize, the current instant and the maxWait duration to intentQueue to
 * get org ids. It then calls hydrator.processIntent for each id and logs one summary line with
 * counts and elapsed time. A failing organization is logged and reported by email without stopping
 * the others.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import java.time.Duration
import java.time.Instant
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
class ScimHydrationScheduler(
    private val intentQueue: ScimMembershipHydrationIntentService,
    private val hydrator: ScimMembershipHydrationIntentWorker,
    private val notifier: OutboundEmailService,
    @Value("\${jobs.scim-membership-hydration-intent-processor.interval:PT1M}")
    private val interval: String,
    @Value("\${jobs.scim-membership-hydration-intent-processor.batch-size:50}")
    private val batchSize: Int,
    @Value("\${jobs.scim-membership-hydration-intent-processor.max-wait:PT2M}")
    private val maxWait: String
) {
    private val logger = LoggerFactory.getLogger(javaClass)

    @Bean
    fun scimMembershipHydrationIntentProcessorRecurringTask(): RecurringTask<Void> {
        return Tasks.recurring(
            JOB_NAME,
            Schedules.fixedDelay(
                Duration.parse(interval)
            )
        ).execute(::runScimHydrationJob)
    }

    private fun runScimHydrationJob(
        @Suppress("UNUSED_PARAMETER") taskInstance: TaskInstance<Void>,
        @Suppress("UNUSED_PARAMETER") executionContext: ExecutionContext
    ) {
        val now = Instant.now()
        // maxWait is parsed on every run, so an invalid duration string fails each run here rather
        // than at startup.
        val maxWaitDuration = Duration.parse(maxWait)
        val pendingOrgIds = intentQueue.findOrgIdsNeedingHydration(batchSize, now, maxWaitDuration)

        // With no pending ids the run returns before the counters start, so nothing is logged.
        if (pendingOrgIds.isEmpty()) {
            return
        }

        var processedOrgCount = 0
        var failedOrgCount = 0
        var processedMembershipCount = 0
        var updatedMembershipCount = 0
        val startedAt = System.currentTimeMillis()

        pendingOrgIds.forEach { orgId ->
            try {
                // A null result skips the org without counting it as processed or failed. So
                // processedOrgCount plus failedOrgCount can be less than pendingOrgIds.size.
                val result = hydrator.processIntent(orgId) ?: return@forEach
                processedOrgCount++
                processedMembershipCount += result.processedMembershipCount
                updatedMembershipCount += result.updatedMembershipCount
            } catch (exception: Exception) {
                failedOrgCount++
                logger.error("Failed to process SCIM hydration intent orgId={}", orgId, exception)
                // Queueing the failure email has its own catch, so an email error is only logged
                // and the loop moves on to the next org.
                try {
                    notifier.queueScimHydrationFailureEmail(orgId, exception)
                } catch (notifyException: Exception) {
                    logger.error("Failed to schedule SCIM hydration failure notification orgId={}", orgId, notifyException)
                }
            }
        }

        val elapsedMs = System.currentTimeMillis() - startedAt
        // processedIntentCount and failedIntentCount in this message are the per-org counters.
        logger.info(
            "SCIM hydration intent processor run pendingOrgCount={} processedIntentCount={} failedIntentCount={} processedMemberships={} updatedMemberships={} durationMs={}",
            pendingOrgIds.size,
            processedOrgCount,
            failedOrgCount,
            processedMembershipCount,
            updatedMembershipCount,
            elapsedMs
        )
    }

    companion object {
        const val JOB_NAME = "scim-membership-hydration-intent-processor-job"
    }
}
