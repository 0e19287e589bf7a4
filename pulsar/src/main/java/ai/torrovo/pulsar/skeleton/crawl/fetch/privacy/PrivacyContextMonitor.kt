package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import org.slf4j.LoggerFactory
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Watches the privacy contexts of [privacyManager]: once [start]ed, [run] is called every [watchInterval] seconds,
 * the first time after [initialDelay] seconds, on the monitor's own thread. [run] closes the contexts that leaked or
 * went idle.
 */
open class PrivacyContextMonitor(
    private val privacyManager: PrivacyManager,
    private val initialDelay: Long = 300,
    private val watchInterval: Long = 30
) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(PrivacyContextMonitor::class.java)
    private val closed = AtomicBoolean()
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "privacy-context-monitor").apply { isDaemon = true }
    }

    val interval: Duration get() = Duration.ofSeconds(watchInterval)

    fun start() {
        scheduler.scheduleAtFixedRate({
            // an exception would cancel all further runs
            try {
                run()
            } catch (e: Exception) {
                logger.warn("Failed to watch privacy contexts | {}", e.toString())
            }
        }, initialDelay, watchInterval, TimeUnit.SECONDS)
    }

    open fun run() {
        privacyManager.maintain()
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            scheduler.shutdownNow()
        }
    }
}
