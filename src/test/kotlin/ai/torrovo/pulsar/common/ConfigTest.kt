/*
 * Tests the config classes. The first test checks lookup order between system properties, values
 * set on a VolatileConfig and call defaults. Others check a volatile config layered over an
 * ImmutableConfig, parsing of durations and lists, and Params formatted as a command line. All
 * tests share one key, and the system property is cleared after each test so a setting cannot leak
 * into the next test.
 */
package ai.torrovo.pulsar.common

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.config.Params
import ai.torrovo.pulsar.common.config.VolatileConfig
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import java.time.Duration
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ConfigTest {
    private val key = "c1.test.value"

    @AfterEach
    fun clear() {
        System.clearProperty(key)
    }

    @Test
    fun `a system property wins over a set value, which wins over the default`() {
        val conf = VolatileConfig()
        assertEquals(7, conf.getInt(key, 7))
        conf.set(key, "8")
        assertEquals(8, conf.getInt(key, 7))
        System.setProperty(key, "9")
        assertEquals(9, conf.getInt(key, 7))
        // Setting null removes the set value. With the property cleared too, get finds nothing and
        // returns null.
        conf.set(key, null)
        System.clearProperty(key)
        assertNull(conf.get(key))
    }

    @Test
    fun `a volatile config reads what it does not set from its base, and never writes to it`() {
        val base = ImmutableConfig(mapOf(key to "true"))
        // Values set on the session shadow the base, and the base keeps its own value.
        val session = base.toVolatileConfig()
        assertEquals(true, session.getBoolean(key, false))
        session.set(key, "false")
        assertEquals(false, session.getBoolean(key, true))
        assertEquals(true, base.getBoolean(key, false))
        // unbox holds only the one value set on the session.
        assertEquals(mapOf(key to "false"), session.unbox())
    }

    @Test
    fun `durations parse from units and ISO text, and a bad one gives the default`() {
        val conf = VolatileConfig()
        val default = Duration.ofMinutes(3)
        // Units ms, s, h and d and ISO-8601 text all parse. A bare number counts as seconds, and
        // text that does not parse gives the default.
        listOf("500ms" to Duration.ofMillis(500), "10s" to Duration.ofSeconds(10), "2h" to Duration.ofHours(2),
            "1d" to Duration.ofDays(1), "PT1M30S" to Duration.ofSeconds(90), "12" to Duration.ofSeconds(12), "soon" to default
        ).forEach { (text, expected) ->
            conf.set(key, text)
            assertEquals(expected, conf.getDuration(key, default), text)
        }
    }

    @Test
    fun `list values split on commas, trimmed ones drop blanks, the default stands in for an unset name`() {
        val conf = ImmutableConfig(mapOf(key to " a, b ,,c"))
        // getStrings keeps surrounding spaces and the empty entry between two commas. The trimmed
        // form trims each part and drops blanks.
        assertContentEquals(arrayOf(" a", " b ", "", "c"), conf.getStrings(key))
        assertContentEquals(arrayOf("a", "b", "c"), conf.getTrimmedStrings(key))
        // For an unset name, the trailing arguments are returned as the default.
        assertContentEquals(arrayOf("x", "y"), conf.getTrimmedStrings("c1.test.unset", "x", "y"))
    }

    @Test
    fun `params in command-line style write true flags bare, drop false ones, and keep arity-1 booleans`() {
        // merge adds a duplicate -b 2, which distinct removes, and sorted orders the params by
        // name. True -a prints bare, while false -off and null -n are dropped. -parse is a
        // distinct boolean, so it prints with its value false.
        val line = Params.of(mapOf("-b" to "2", "-a" to true, "-off" to false, "-parse" to false, "-n" to null))
            .merge(Params("-b", "2"))
            .distinct().sorted()
            .withCmdLineStyle(true).withKVDelimiter(" ").withDistinctBooleanParams(listOf("-parse"))
            .formatAsLine()
        assertEquals("-a -b 2 -parse false", line)
    }
}
