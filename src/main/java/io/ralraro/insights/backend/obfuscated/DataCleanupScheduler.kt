/*
 * Runs a periodic cleanup, every hour by default, on a fixed delay. Each run calls four cleanup
 * services in a set order: expired licence code purge, expired invite deletion, expired password
 * reset token deletion, and stale cache deletion. It then logs how many cache entries the last
 * step removed.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component
import java.time.Duration
import java.time.LocalDateTime

@Component
@Qualifier("ralraro.DataCleanupScheduler")
class DataCleanupScheduler(
    private val licenseApprovalService: LicenseApprovalService,
    private val inviteTokenService: OrganizationInviteTokenService,
    private val passwordResetTokenService: PasswordResetTokenService,
    private val cacheCleanupService: CacheCleanupService,
    @Value("\${insights.jobs.data-cleanup-job.interval:PT1H}") private val interval: String = "PT1H"
) {
    private val log: Logger = LoggerFactory.getLogger(javaClass)

    companion object DataCleanupCompanion {
        // The scheduler name under which the recurring task is registered.
        const val JOB_NAME = "data-cleanup-job"
    }

    @Bean
    fun processDataCleanupTask(): RecurringTask<Void> {
        return Tasks.recurring(JOB_NAME, Schedules.fixedDelay(Duration.parse(interval)))
            .execute { taskInstance, executionContext ->
                cleanUp()
            }
    }

    /**
     * The time argument only appears in the log line. It is not passed to any cleanup call.
     */
    fun cleanUp(time: LocalDateTime = LocalDateTime.now()) {
        // The steps run one after another with no exception handling, so a throw in one step skips
        // every later step and the log line.
        licenseApprovalService.purgeExpiredData()
        inviteTokenService.deleteExpiredEntries()
        passwordResetTokenService.deleteExpiredTokens()
        val deletedCacheEntries = cacheCleanupService.deleteStaleCache()
        log.info("Completed data cleanup at={} deletedCacheEntries={}", time, deletedCacheEntries)
    }
}
