/*
 * Prepares a Spring application context for tests by checking the environment, creating SQL
 * contexts on it, and then setting shared load defaults.
 */
package ai.torrovo.scent.test

import ai.torrovo.pulsar.common.browser.BrowserType
import ai.torrovo.pulsar.skeleton.common.options.LoadOptionDefaults
import ai.torrovo.scent.ScentEnvironment
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import org.springframework.context.ApplicationContextInitializer
import org.springframework.context.support.AbstractApplicationContext

class ScentTestContextInitializer : ApplicationContextInitializer<AbstractApplicationContext> {

    override fun initialize(applicationContext: AbstractApplicationContext) {
        ScentEnvironment().ensureVitalEnvironment()

        ScentSQLContexts.create(applicationContext)

        // Sets the shared load defaults once at initialization: failures are ignored, nJitRetry is
        // 3, test is 1, and the browser is a mock Chrome.
        LoadOptionDefaults.apply {
            ignoreFailure = true
            nJitRetry = 3
            test = 1
            browser = BrowserType.MOCK_CHROME
        }
    }
}
