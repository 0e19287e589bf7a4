/*
 * Runs a scheduled warm-up that loads one randomly chosen test URL through an in-memory H2
 * database's dom_load call, but only when the driver pool manager reports no available drivers.
 * Spring injects the metrics, the pool monitor, the privacy context monitor and the pool manager,
 * and only the pool manager is read here.
 */
package ai.torrovo.scent.boot.master.monitor

import ai.torrovo.pulsar.common.metrics.AppMetrics
import ai.torrovo.pulsar.common.proxy.ProxyEntry
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolMonitor
import ai.torrovo.pulsar.ql.h2.H2MemoryDb
import ai.torrovo.scent.protocol.browser.emulator.context.BrowserPrivacyContextMonitor

import org.slf4j.LoggerFactory
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component

@Component
@EnableScheduling
class MasterMonitor(
        var appMetrics: AppMetrics,
        var driverPoolMonitor: WebDriverPoolMonitor,
        var privacyContextMonitor: BrowserPrivacyContextMonitor,
        var driverPoolManager: WebDriverPoolManager
) {

    private val logger = LoggerFactory.getLogger(MasterMonitor::class.java)
    /**
     * The database is created lazily, so it is only built the first time a warm-up actually finds
     * no free driver.
     */
    private val testDb by lazy { H2MemoryDb() }

    /**
     * Loads a random test page when no driver is available, so the browser pool gets warmed up.
     * */
    @Scheduled(fixedDelay = 60_000, initialDelay = 180_000)
    fun warmUpSystem() {
        if (driverPoolManager.numAvailableDrivers == 0) {
            // If TEST_URLS is empty, firstOrNull yields null and the run does nothing.
            ProxyEntry.TEST_URLS.shuffled().firstOrNull()?.let { url ->
                val sql = "call dom_load('$url -i 0s')"
                // The use blocks close the statement and the connection even when execute throws.
                testDb.randomConnection.use { connection ->
                    connection.createStatement().use { it.execute(sql) }
                }
            }
        }
    }
}
