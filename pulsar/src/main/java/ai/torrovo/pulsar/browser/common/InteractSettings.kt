package ai.torrovo.pulsar.browser.common

import java.time.Duration

/**
 * How a browser deals with a page: how long it waits for it.
 */
data class InteractSettings(
    val pageLoadTimeout: Duration = Duration.ofMinutes(3)
) {
    companion object {
        val DEFAULT = InteractSettings()
    }
}
