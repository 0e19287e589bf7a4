package ai.torrovo.pulsar.protocol.browser.driver

import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.stubs.browser.Browser
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The drivers (tabs) of one browser: at most [capacity] at work at a time; a driver is made when none is idle.
 */
class WebDriverPool(val browser: Browser, val capacity: Int) : AutoCloseable {
    private val permits = Semaphore(capacity)
    private val idle = ConcurrentLinkedDeque<WebDriver>()
    private val all = ConcurrentLinkedDeque<WebDriver>()
    private val launched = AtomicBoolean()

    val numAvailable get() = capacity - all.size + idle.size
    val numActive get() = all.size - idle.size

    /** true the first time only: the browser is new and has fetched nothing yet */
    fun takeLaunchEvent() = launched.compareAndSet(false, true)

    suspend fun take(): WebDriver {
        permits.acquire()
        return idle.pollFirst() ?: BrowserTabDriver(browser).also { all.add(it) }
    }

    fun put(driver: WebDriver) {
        idle.addFirst(driver)
        permits.release()
    }

    override fun close() {
        all.forEach { it.close() }
        all.clear()
        idle.clear()
    }
}
