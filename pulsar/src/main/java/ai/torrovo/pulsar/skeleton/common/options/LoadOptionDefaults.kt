package ai.torrovo.pulsar.skeleton.common.options

import ai.torrovo.pulsar.common.browser.BrowserType
import java.time.Duration

/**
 * Process-wide defaults of some load options; a test setup may change them before any load.
 */
object LoadOptionDefaults {
    /** a stored page older than this is fetched again */
    var expires: Duration = Duration.ofDays(1)
    var itemExpires: Duration = Duration.ofDays(3650)
    var ignoreFailure = false
    /** fetch a page at most 1 + nJitRetry times in a load when the failure may go away */
    var nJitRetry = 0
    var test = 0
    var browser = BrowserType.PULSAR_CHROME
}
