/*
 * Polls a WebDriverPoolManager on one daemon thread and logs a summary of its pools only when the
 * text differs from the previous one, so a steady state is logged once. start schedules the
 * polling and close stops the thread; nothing is logged before start is called.
 */
package ai.torrovo.pulsar.protocol.browser.driver

import org.slf4j.LoggerFactory
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Once [start]ed, logs the state of the driver pools of [driverPoolManager] every [watchInterval] seconds,
 * whenever it changed since the last time.
 */
class WebDriverPoolMonitor(
    private val driverPoolManager: WebDriverPoolManager,
    private val initialDelay: Long = 30,
    private val watchInterval: Long = 30
) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(WebDriverPoolMonitor::class.java)
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "web-driver-pool-monitor").apply { isDaemon = true }
    }
    /**
     * Read and written only by watch on the single scheduler thread, so it needs no locking.
     */
    private var lastState = ""

    fun start() {
        scheduler.scheduleAtFixedRate({ watch() }, initialDelay, watchInterval, TimeUnit.SECONDS)
    }

    private fun watch() {
        val state = with(driverPoolManager) {
            "${workingDriverPools.size} working pools (${numActiveDrivers} active, ${numAvailableDrivers} available drivers)," +
                    " ${retiredDriverPools.size} retired"
        }
        if (state != lastState) {
            logger.info("Driver pools | {}", state)
            lastState = state
        }
    }

    override fun close() {
        // shutdownNow interrupts a watch in progress, and after it the executor rejects any
        // further start.
        scheduler.shutdownNow()
    }
}
