package ai.torrovo.pulsar.skeleton.crawl

import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import com.codahale.metrics.Gauge
import java.lang.management.ManagementFactory

/**
 * The fetch throughput of this process and a few system gauges, kept in the default metric registry
 * (names start with `CoreMetrics.`). Whoever finishes a fetch task marks it with [markFetchTaskDone].
 */
class CoreMetrics {
    /** Fetch tasks that finished successfully per second, one-minute rate. */
    val successFetchTasksPerSecond: Float get() = successFetchTasks.oneMinuteRate.toFloat()

    /** Fetch tasks that finished, successfully or not, per second, one-minute rate. */
    val finishedFetchTasksPerSecond: Float get() = finishedFetchTasks.oneMinuteRate.toFloat()

    /** Refreshes the system gauges: load average and free memory. */
    fun updateSystemInfo() {
        systemLoad = ManagementFactory.getOperatingSystemMXBean().systemLoadAverage
        freeMemoryMB = Runtime.getRuntime().freeMemory() / 1024 / 1024
    }

    companion object {
        private val registry = MetricsSystem.defaultMetricRegistry
        private val finishedFetchTasks = registry.meter("CoreMetrics.finishedFetchTasks")
        private val successFetchTasks = registry.meter("CoreMetrics.successFetchTasks")

        @Volatile
        private var systemLoad = 0.0
        @Volatile
        private var freeMemoryMB = 0L

        init {
            registry.gauge("CoreMetrics.systemLoad") { Gauge { systemLoad } }
            registry.gauge("CoreMetrics.freeMemoryMB") { Gauge { freeMemoryMB } }
        }

        fun markFetchTaskDone(success: Boolean) {
            finishedFetchTasks.mark()
            if (success) {
                successFetchTasks.mark()
            }
        }
    }
}
