/*
 * Runs admin jobs in the background through the db-scheduler library. scheduleJob stores an
 * AdminAsyncJobPayload under a fresh UUID instance id, due now. When the scheduler executes it,
 * the task bean hands the job type to AdminJobHandler and removes the execution after success.
 * Failures retry under a limit of 3 with exponential backoff.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.Scheduler
import com.github.kagkarlsson.scheduler.task.CompletionHandler
import com.github.kagkarlsson.scheduler.task.ExecutionContext
import com.github.kagkarlsson.scheduler.task.FailureHandler
import com.github.kagkarlsson.scheduler.task.TaskDescriptor
import com.github.kagkarlsson.scheduler.task.TaskInstance
import com.github.kagkarlsson.scheduler.task.helper.CustomTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import io.ralraro.insights.backend.internal.models.dtos.AdminAsyncJobPayload
import io.ralraro.insights.backend.internal.models.dtos.request.AdminJobType
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.ObjectProvider
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

@Component
@Qualifier("ralraro.AdminAsyncJobScheduler")
class AdminAsyncJobScheduler(
    private val schedulerProvider: ObjectProvider<Scheduler>,
    private val adminJobHandler: AdminJobHandler
) {
    companion object {
        const val taskName = "admin-async-job"
    }

    private val logger = LoggerFactory.getLogger(this::class.java)
    /**
     * The same descriptor is used both to define the task and to create instances, so scheduled
     * executions carry the matching task name and payload class.
     */
    private val taskDescriptor: TaskDescriptor<AdminAsyncJobPayload> =
        TaskDescriptor.of(taskName, AdminAsyncJobPayload::class.java)

    @Bean
    fun adminAsyncJobTask(): CustomTask<AdminAsyncJobPayload> {
        // maxRetriesFailureHandler is declared below but is initialized during construction,
        // before Spring calls this bean method, so it is non-null here.
        return Tasks.custom(taskDescriptor)
            .onFailure(maxRetriesFailureHandler)
            .execute { instance: TaskInstance<AdminAsyncJobPayload>, context: ExecutionContext ->
                adminJobHandler.handleJob(instance.data.jobType)
                CompletionHandler.OnCompleteRemove()
            }
    }

    fun scheduleJob(jobType: AdminJobType, requestedBy: String): String {
        // ifAvailable yields null when no Scheduler bean exists, so scheduling fails fast with an
        // exception.
        val scheduler = schedulerProvider.ifAvailable
            ?: throw IllegalStateException("Scheduler is not available")

        // A random instance id gives every call its own execution instead of colliding with an
        // earlier one of the same task.
        val taskId = UUID.randomUUID().toString()

        val payload = AdminAsyncJobPayload(jobType, requestedBy)

        scheduler.schedule(
            taskDescriptor
                .instance(taskId)
                .data(payload)
                .scheduledTo(Instant.now())
        )

        logger.info("Scheduled admin async job id={} type={} requestedBy={}", taskId, jobType, requestedBy)

        return taskId
    }


    /**
     * Allows 3 retries. Until that limit, each retry is delayed by exponential backoff from a
     * one-minute base.
     */
    private val maxRetriesFailureHandler = FailureHandler.MaxRetriesFailureHandler<AdminAsyncJobPayload>(
        3,
        FailureHandler.ExponentialBackoffFailureHandler(Duration.of(1, ChronoUnit.MINUTES))
    )
}
