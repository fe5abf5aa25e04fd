/* Stand-in for the maker's persistence library (jetbrains.exodus.core.execution): background jobs. */
package jetbrains.exodus.core.execution

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

abstract class Job {
    abstract fun execute()
}

/** Runs queued jobs one at a time on a background thread of its own. */
open class JobProcessorAdapter(name: String) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, name).apply { isDaemon = true } }

    fun queue(job: Job) = queueIn(job, 0)

    fun queueIn(job: Job, millis: Long) {
        executor.schedule({
            try {
                job.execute()
            } catch (e: Throwable) {
                logger.error(e) { "job failed" }
            }
        }, millis, TimeUnit.MILLISECONDS)
    }
}
