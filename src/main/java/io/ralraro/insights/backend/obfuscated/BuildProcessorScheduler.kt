/*
 * Processes pending builds on a fixed delay. Each run handles three kinds in a set order: service
 * builds, then central repository builds, then bcc builds. Each kind is read from its own
 * repository and passed to its own processor. Every kind is capped at batchSize builds per run.
 */
package io.ralraro.insights.backend.obfuscated

import com.github.kagkarlsson.scheduler.task.helper.RecurringTask
import com.github.kagkarlsson.scheduler.task.helper.Tasks
import com.github.kagkarlsson.scheduler.task.schedule.Schedules
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.beans.factory.annotation.Value
import org.springframework.context.annotation.Bean
import org.springframework.data.domain.PageRequest
import org.springframework.stereotype.Component
import java.time.Duration

@Component
@Qualifier("ralraro.BuildProcessorScheduler")
class BuildProcessorScheduler(
    private val serviceBuildRepository: ServiceBuildRepository,
    private val serviceBuildProcessor: ServiceBuildProcessor,
    private val centralRepoBuildRepository: CentralRepoBuildRepository,
    private val centralRepoBuildProcessor: CentralRepoBuildProcessor,
    private val bccBuildRepository: BccBuildRepository,
    private val bccBuildProcessor: BccBuildProcessor,
    @Value("\${insights.jobs.build-processor-job.interval:PT1M}") private val interval: String = "PT1M",
    @Value("\${insights.jobs.build-processor-job.batch-size:50}") private val batchSize: Int = 50
) {
    @Bean
    fun processBuildsTask(): RecurringTask<Void> {
        // The interval is an ISO-8601 duration parsed when the bean is created. The default PT1M
        // is one minute, and a malformed value fails at startup. A fixed delay counts from the end
        // of one run to the start of the next.
        return Tasks.recurring("build-processor-job", Schedules.fixedDelay(Duration.parse(interval)))
            .execute { taskInstance, executionContext ->
                serviceBuildRepository.findPendingBuilds(PageRequest.of(0, batchSize)).forEach { build ->
                    serviceBuildProcessor.processServiceBuild(build)
                }
                // No exception handling exists here, so an exception from the service-build step
                // ends the run before this step and the next one.
                centralRepoBuildRepository.findPending(PageRequest.of(0, batchSize)).forEach { build ->
                    centralRepoBuildProcessor.processCentralRepoBuild(build)
                }
                bccBuildRepository.findPending(PageRequest.of(0, batchSize)).forEach { build ->
                    bccBuildProcessor.processBuild(build)
                }
            }
    }
}
