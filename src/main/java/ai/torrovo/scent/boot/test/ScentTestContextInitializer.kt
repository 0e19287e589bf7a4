/*
 * Sets test values on the load option defaults, then hands the context to ScentContextInitializer
 * for the usual setup.
 */
package ai.torrovo.scent.boot.test

import ai.torrovo.pulsar.common.browser.BrowserType
import ai.torrovo.pulsar.skeleton.common.options.LoadOptionDefaults
import ai.torrovo.scent.boot.autoconfigure.ScentContextInitializer

import org.springframework.context.ApplicationContextInitializer
import org.springframework.context.support.AbstractApplicationContext

class ScentTestContextInitializer : ApplicationContextInitializer<AbstractApplicationContext> {

    override fun initialize(applicationContext: AbstractApplicationContext) {
        with(LoadOptionDefaults) {
            ignoreFailure = true
            nJitRetry = 3
            test = 1
            browser = BrowserType.PULSAR_CHROME
        }

        // Runs after the defaults above are assigned, so the regular initialization sees the test
        // values.
        ScentContextInitializer().initialize(applicationContext)
    }
}
