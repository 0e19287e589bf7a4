/*
 * Periodic watch task for privacy contexts that extends the default monitor with extra work on
 * each tick. Once the application is no longer active it closes itself; otherwise it runs the base
 * tick, refreshes system metrics and has the privacy manager maintain its contexts. Only when
 * throughput is slow does it close active contexts that are marked leaked.
 */
package ai.torrovo.scent.protocol.browser.emulator.context

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.protocol.browser.emulator.context.MultiPrivacyContextManager
import ai.torrovo.pulsar.skeleton.crawl.CoreMetrics
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyContextMonitor
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyManager
import org.slf4j.LoggerFactory

/**
 * A BrowserPrivacyContextMonitor is a browser based monitor for privacy context.
 *
 * TODO: The default monitor is good enough, try to remove this class.
 * */
@Deprecated("The default monitor is good enough")
class BrowserPrivacyContextMonitor(
    private val privacyManager: PrivacyManager,
    private val coreMetrics: CoreMetrics,
    initialDelay: Long = 300,
    watchInterval: Long = 30
): PrivacyContextMonitor(privacyManager, initialDelay, watchInterval) {
    private val logger = LoggerFactory.getLogger(BrowserPrivacyContextMonitor::class.java)

    override fun run() {
        // Checked before super.run so that no maintenance runs after the application has shut
        // down.
        if (!AppContext.isActive) {
            close()
            return
        }

        super.run()

        coreMetrics.updateSystemInfo()
        privacyManager.maintain()

        if (isSlowThroughputEnvironment()) {
            monitorPrivacyContexts()
        }
    }

    private fun isSlowThroughputEnvironment(): Boolean {
        // The five-minute task rate (per second) times the interval gives the expected tasks per
        // tick. For example, 0.02 × 30 = 0.6, which is below 1, so the environment counts as slow.
        // Other manager types are never treated as slow.
        return privacyManager is MultiPrivacyContextManager
                && privacyManager.metrics.tasks.meter.fiveMinuteRate * interval.seconds < 1.0
    }

    private fun monitorPrivacyContexts() {
        refreshPrivacyContextIfNecessary()
        updateProxyAwarePrivacyContexts()
    }

    private fun refreshPrivacyContextIfNecessary() {
        // Leaked contexts are copied to a list first, so closing them does not iterate the live
        // map.
        val contexts = privacyManager.activeContexts.filter { it.value.isLeaked }.map { it.value }

        contexts.forEach {
            logger.warn("Context in active list is marked as leaked, closing it | {}", it.display)

            it.report()
            privacyManager.close(it)

            // If a context is still keyed by its agent after close, the code only logs a warning
            // and does not retry.
            if (privacyManager.activeContexts.containsKey(it.privacyAgent)) {
                logger.warn("Context should be removed from the active list | {}", it.display)
            }
        }
    }

    private fun updateProxyAwarePrivacyContexts() {

    }

    private fun updateDismissedPrivacyContexts() {
        if (privacyManager is MultiPrivacyContextManager) {
            val workingDrivers = privacyManager.driverPoolManager.workingDriverPools
            val dismissContextDirs = privacyManager.driverPoolManager.retiredDriverPools.map { it.key.contextDir }

            privacyManager.activeContexts.values.asSequence()
                .filter { dismissContextDirs.contains(it.id.contextDir) }
                .forEach {
                    it.report()
                    it.markLeaked()
                }
        }
    }
}
