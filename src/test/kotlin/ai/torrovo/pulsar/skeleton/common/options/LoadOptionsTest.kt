/*
 * Checks LoadOptions parsing and printing. A duration, booleans, an out-link selector and an
 * unknown flag parse, print as the non-default arguments, and parse back the same. A repeated flag
 * keeps its last value, and -refresh gives zero expiry and ignores failures. Item options take the
 * -ii and -itemRequireSize values, and a duration that does not parse throws.
 */
package ai.torrovo.pulsar.skeleton.common.options

import ai.torrovo.pulsar.common.config.VolatileConfig
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class LoadOptionsTest {
    private val conf = VolatileConfig()

    @Test
    fun `options print as the arguments that differ from the defaults and parse back the same`() {
        // -unknownFlag is expected to be tolerated, not to fail the parse.
        val options = LoadOptions.parse("-i 10h -storeContent false -parse -ol a.item -unknownFlag", conf)
        assertEquals(Duration.ofHours(10), options.expires)
        // This is the round trip: the printed form must parse into options that print identically.
        val again = LoadOptions.parse(options.toString(), conf)
        assertEquals(options.toString(), again.toString())
        assertEquals(false, again.storeContent)
        assertTrue(again.parse)
        assertEquals("a.item", again.outLinkSelector)
    }

    @Test
    fun `the last value wins, refresh expires at once, item options take the item arguments, bad values are refused`() {
        assertEquals(Duration.ofDays(2), LoadOptions.parse("-i 1d -i 2d", conf).expires)

        val refresh = LoadOptions.parse("-refresh", conf)
        assertEquals(Duration.ZERO, refresh.expires)
        assertTrue(refresh.ignoreFailure)

        // The outer -i 1d does not reach the item options; -ii 100d does.
        val item = LoadOptions.parse("-i 1d -ii 100d -itemRequireSize 5000", conf).createItemOptions()
        assertEquals(Duration.ofDays(100), item.expires)
        assertEquals(5000, item.requireSize)

        assertFailsWith<IllegalArgumentException> { LoadOptions.parse("-i soon", conf) }
    }
}
