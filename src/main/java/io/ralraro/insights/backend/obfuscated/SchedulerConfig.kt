/*
 * db-scheduler is set up in two ways. Task data is serialized with Jackson through the
 * application's ObjectMapper instead of the library's default serializer. A listener puts the
 * running task's name and instance id into the log4j MDC when execution starts and removes them on
 * completion, so log lines written while a task runs carry both values.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.kagkarlsson.scheduler.CurrentlyExecuting
import com.github.kagkarlsson.scheduler.boot.config.DbSchedulerCustomizer
import com.github.kagkarlsson.scheduler.event.AbstractSchedulerListener
import com.github.kagkarlsson.scheduler.event.SchedulerListener
import com.github.kagkarlsson.scheduler.serializer.JacksonSerializer
import com.github.kagkarlsson.scheduler.serializer.Serializer
import com.github.kagkarlsson.scheduler.task.ExecutionComplete
import java.util.Optional
import org.apache.log4j.MDC
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
class SchedulerConfig {

    @Bean
    fun dbSchedulerCustomizer(mapper: ObjectMapper): DbSchedulerCustomizer {
        return JacksonDbSchedulerCustomizer(mapper)
    }

    @Bean
    fun mdcSchedulerListener(): SchedulerListener {
        return MdcSchedulerListener()
    }

    internal class JacksonDbSchedulerCustomizer(private val mapper: ObjectMapper) : DbSchedulerCustomizer {
        override fun serializer(): Optional<Serializer> {
            // Task data is therefore encoded with the application's ObjectMapper settings,
            // including the registered modules.
            return Optional.of(JacksonSerializer(this.mapper))
        }
    }

    internal class MdcSchedulerListener : AbstractSchedulerListener() {
        override fun onExecutionStart(executing: CurrentlyExecuting) {
            val taskInstance = executing.taskInstance
            // MDC values are thread-local, so they tag only log output from the thread running
            // this execution.
            MDC.put(MDC_TASK_NAME_KEY, taskInstance.taskName)
            MDC.put(MDC_TASK_INSTANCE_ID_KEY, taskInstance.id)
        }

        override fun onExecutionComplete(executionComplete: ExecutionComplete?) {
            // Both keys are removed so a reused worker thread does not carry them into its next
            // task's logs.
            MDC.remove(MDC_TASK_NAME_KEY)
            MDC.remove(MDC_TASK_INSTANCE_ID_KEY)
        }
    }

    companion object {
        const val MDC_TASK_NAME_KEY: String = "scheduler.taskName"
        const val MDC_TASK_INSTANCE_ID_KEY: String = "scheduler.taskInstanceId"
    }
}
