/*
 * Builds a manager that allows three privacy contexts and has a ten-minute idle timeout. It checks
 * that maintain removes a context that was closed while still listed and closes one last active an
 * hour ago, so only the busy one stays active.
 */
package ai.torrovo.pulsar.protocol.browser.emulator.context

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.protocol.browser.driver.WebDriverPoolManager
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MultiPrivacyContextManagerTest {
    @Test
    fun `maintain closes the leaked and the idle contexts and keeps the others`() {
        val conf = ImmutableConfig(mapOf("privacy.context.number" to "3", "privacy.context.idle.timeout" to "10m"))
        val manager = MultiPrivacyContextManager(WebDriverPoolManager(conf), conf)
        val (closedButListed, idle, busy) = List(3) { manager.computeNextContext() }
        closedButListed.close()
        // One hour back is well past the ten-minute idle timeout set above.
        idle.lastActiveTime = Instant.now().minusSeconds(3600)

        assertTrue(closedButListed.isLeaked)
        manager.maintain()

        assertEquals(listOf(busy), manager.activeContexts.values.toList())
        assertFalse(idle.isActive)
    }
}
