/*
 * Adapts one tab of a Browser to the WebDriver interface: the tab is opened when the driver is
 * made, and every property and call forwards to it. Ids come from a counter shared by all drivers,
 * so each one in the process gets its own number, which toString shows together with the browser
 * id.
 */
package ai.torrovo.pulsar.protocol.browser.driver

import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.JsEvaluation
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.stubs.browser.Browser
import java.util.concurrent.atomic.AtomicInteger

/**
 * A web driver over one tab of a browser.
 */
class BrowserTabDriver(val browser: Browser) : WebDriver {
    private val tab = browser.newTab()

    override val id = idGen.incrementAndGet()
    override val currentUrl get() = tab.url
    override val statusCode get() = tab.status
    override val contentType get() = tab.contentType

    override suspend fun navigateTo(url: String) = tab.navigate(url)

    override suspend fun pageSource() = tab.html

    override suspend fun evaluate(expression: String) = tab.evaluate(expression)

    override suspend fun evaluateDetail(expression: String) = JsEvaluation(expression, tab.evaluate(expression))

    override suspend fun instruct(prompt: String) = tab.instruct(prompt)

    /**
     * Closing the driver does nothing to its tab.
     */
    override fun close() {}

    override fun toString() = "#$id@${browser.id}"

    companion object {
        private val idGen = AtomicInteger()
    }
}
