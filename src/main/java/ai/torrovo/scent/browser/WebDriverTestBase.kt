package ai.torrovo.scent.browser

import ai.torrovo.pulsar.browser.common.BrowserSettings
import ai.torrovo.pulsar.browser.common.ScriptConfuser
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyAgent
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyContext
import kotlinx.coroutines.runBlocking
import org.springframework.boot.SpringBootConfiguration
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.test.context.ContextConfiguration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base of the tests that run in a browser: a page is opened with a driver of the context's driver pool manager,
 * in a new browser, so the browser runs the preload scripts as they are confused at that moment.
 */
@ContextConfiguration(classes = [WebDriverTestBase.Application::class])
abstract class WebDriverTestBase : TestBase() {

    /** a page to open, on the site named by the setting test.site (this machine by default) */
    val originUrl: String = System.getProperty("test.site", "http://127.0.0.1:18080") + "/"

    /** the confuser of the scripts injected into pages */
    val confuser: ScriptConfuser get() = BrowserSettings.SCRIPT_CONFUSER

    /**
     * Opens [url] in a new browser and runs [block] with the driver at that page; the browser is closed afterwards.
     */
    fun runWebDriverTest(url: String, block: suspend (driver: WebDriver) -> Unit) {
        val driverPoolManager = context.getBean(WebDriverPoolManager::class)
        val agent = PrivacyAgent("test-" + agentIds.incrementAndGet())
        PrivacyContext(agent).use { privacyContext ->
            try {
                runBlocking {
                    driverPoolManager.run(privacyContext, GoraWebPage.newWebPage(url, session.sessionConfig)) { driver ->
                        driver.navigateTo(url)
                        block(driver)
                    }
                }
            } finally {
                driverPoolManager.closeDriverPool(agent)
            }
        }
    }

    /** the application of the test context: auto-configured, with the scent beans that ScentWebTest brings */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    class Application

    companion object {
        private val agentIds = AtomicInteger()
    }
}
