package ai.torrovo.pulsar.protocol.browser.driver

import ai.torrovo.pulsar.browser.common.InteractSettings
import ai.torrovo.pulsar.browser.common.ScriptLoader
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyContext
import ai.torrovo.stubs.browser.Browser
import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap

/**
 * One browser per privacy context, each with its pool of drivers. A browser is launched when its context first
 * fetches, with the preload scripts of [ScriptLoader]; its first page gets the `onBrowserLaunched` event.
 */
class WebDriverPoolManager(val conf: ImmutableConfig) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(WebDriverPoolManager::class.java)
    private val capacity = conf.getInt("browser.max.active.tabs", 4).coerceAtLeast(1)
    private val timeout = conf.getDuration("browser.page.load.timeout", InteractSettings.DEFAULT.pageLoadTimeout)
    private val pools = ConcurrentHashMap<String, WebDriverPool>()

    val numAvailableDrivers get() = pools.values.sumOf { it.numAvailable }
    val numActiveDrivers get() = pools.values.sumOf { it.numActive }

    /** run [task] with a driver of the browser of [context], for [page] */
    suspend fun <T> run(context: PrivacyContext, page: WebPage, task: suspend (WebDriver) -> T): T {
        val pool = pools.computeIfAbsent(context.id) { launch(it) }
        val driver = pool.take()
        try {
            if (pool.takeLaunchEvent()) {
                page.options.eventHandlers.browseEventHandlers.onBrowserLaunched(page, driver)
            }
            return task(driver)
        } finally {
            pool.put(driver)
        }
    }

    fun closeDriverPool(browserId: String) {
        pools.remove(browserId)?.close()
    }

    override fun close() {
        pools.keys.forEach { closeDriverPool(it) }
    }

    private fun launch(browserId: String): WebDriverPool {
        logger.info("Launching browser {}", browserId)
        return WebDriverPool(Browser(browserId, ScriptLoader().getPreloadJs(), timeout), capacity)
    }
}
