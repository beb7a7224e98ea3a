package io.ralraro.insights.backend

import com.github.kagkarlsson.scheduler.Scheduler
import com.github.kagkarlsson.scheduler.task.TaskInstanceId
import java.time.Instant

/** Moves a recurring task's next run to now, once a second, until done() holds or 90 seconds pass. */
fun Scheduler.runRecurringUntil(taskName: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 90_000
    while (!done() && System.currentTimeMillis() < deadline) {
        runCatching { reschedule(TaskInstanceId.of(taskName, "recurring"), Instant.now()) }
        Thread.sleep(1000)
    }
}
