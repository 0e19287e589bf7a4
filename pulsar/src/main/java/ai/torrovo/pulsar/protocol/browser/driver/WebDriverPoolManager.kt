package ai.torrovo.pulsar.protocol.browser.driver

import ai.torrovo.pulsar.browser.common.InteractSettings
import ai.torrovo.pulsar.browser.common.ScriptLoader
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyAgent
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyContext
import ai.torrovo.stubs.browser.Browser
import org.slf4j.LoggerFactory
import java.net.ProxySelector
import java.util.concurrent.ConcurrentHashMap

/**
 * One browser per privacy context, each with its pool of drivers. A browser is launched when its context first
 * fetches, with the preload scripts of [ScriptLoader]; its first page gets the `onBrowserLaunched` event.
 * A pool closed while some of its drivers are at work is retired, and closes once the last of them is back.
 * The browsers fetch through the proxies of [proxySelector], the class named by `browser.proxy.selector` made with
 * the conf (e.g. one over the proxy pool manager that `proxy.pool.manager` selects); unset, they fetch directly.
 */
class WebDriverPoolManager(val conf: ImmutableConfig) : AutoCloseable {
    private val logger = LoggerFactory.getLogger(WebDriverPoolManager::class.java)
    private val capacity = conf.getInt("browser.max.active.tabs", 4).coerceAtLeast(1)
    private val timeout = conf.getDuration("browser.page.load.timeout", InteractSettings.DEFAULT.pageLoadTimeout)
    val proxySelector = conf.get("browser.proxy.selector")?.let {
        Class.forName(it).getConstructor(ImmutableConfig::class.java).newInstance(conf) as ProxySelector
    }
    private val pools = ConcurrentHashMap<PrivacyAgent, WebDriverPool>()
    private val retired = ConcurrentHashMap<PrivacyAgent, WebDriverPool>()
    private val displaced = ConcurrentHashMap.newKeySet<WebDriverPool>()

    val workingDriverPools: Map<PrivacyAgent, WebDriverPool> get() = pools
    val retiredDriverPools: Map<PrivacyAgent, WebDriverPool> get() = retired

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
            closeIfRetiredAndIdle(context.id, pool)
        }
    }

    fun closeDriverPool(agent: PrivacyAgent) {
        val pool = pools.remove(agent) ?: return
        synchronized(pool) {
            if (pool.numActive == 0) pool.close() else retired.put(agent, pool)?.let { retireDisplaced(it) }
        }
    }

    override fun close() {
        pools.keys.forEach { closeDriverPool(it) }
        retired.values.forEach { it.close() }
        retired.clear()
        displaced.forEach { it.close() }
        displaced.clear()
        (proxySelector as? AutoCloseable)?.close()
    }

    private fun closeIfRetiredAndIdle(agent: PrivacyAgent, pool: WebDriverPool) {
        synchronized(pool) {
            if (pool.numActive == 0 && (retired.remove(agent, pool) || displaced.remove(pool))) {
                pool.close()
            }
        }
    }

    private fun retireDisplaced(pool: WebDriverPool) {
        synchronized(pool) {
            if (pool.numActive == 0) pool.close() else displaced.add(pool)
        }
    }

    private fun launch(agent: PrivacyAgent): WebDriverPool {
        logger.info("Launching browser {}", agent.id)
        return WebDriverPool(Browser(agent.id, ScriptLoader().getPreloadJs(), timeout, proxySelector), capacity)
    }
}
