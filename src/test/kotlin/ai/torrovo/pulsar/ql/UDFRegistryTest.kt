/*
 * Checks the SQL aliases that UDFRegistry derives from a function class. Each function is named
 * with its namespace plus its name in upper snake case, shortcut functions also get a name without
 * the namespace, and overloads give one alias per name. A class like String is refused with
 * IllegalArgumentException.
 */
package ai.torrovo.pulsar.ql

import ai.torrovo.pulsar.ql.h2.UDFRegistry
import ai.torrovo.pulsar.ql.h2.udfs.DomFunctions
import ai.torrovo.pulsar.ql.h2.udfs.DomSelectFunctions
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UDFRegistryTest {
    @Test
    fun `functions are named NAMESPACE_SNAKE_NAME, shortcuts also without namespace, overloads once`() {
        val dom = UDFRegistry.aliasesOf(DomFunctions::class).associateBy { it.name }
        assertTrue("DOM_FIRST_TEXT" in dom && "DOM_ALL_IMGS" in dom && "DOM_BASE_URI" in dom)
        assertFalse("FIRST_TEXT" in dom)
        // The create statement points at the Java method by its fully qualified class name and
        // marks the function DETERMINISTIC.
        assertEquals("CREATE ALIAS IF NOT EXISTS DOM_FIRST_TEXT DETERMINISTIC FOR \"${DomFunctions::class.java.name}.firstText\"",
            dom.getValue("DOM_FIRST_TEXT").createSQL)
        // DOM_LOAD is the case expected without DETERMINISTIC in its statement.
        assertFalse("DETERMINISTIC" in dom.getValue("DOM_LOAD").createSQL)

        // loadAndSelect has @JvmOverloads: three Java methods, one pair of names
        val select = UDFRegistry.aliasesOf(DomSelectFunctions::class).map { it.name }
        // Counting names that end in LOAD_AND_SELECT shows that the three overloads give exactly
        // the two names and no more.
        assertEquals(2, select.count { it.endsWith("LOAD_AND_SELECT") })
        assertTrue("LOAD_AND_SELECT" in select && "DOM_LOAD_AND_SELECT" in select && "LOAD_OUT_PAGES" in select)
        assertFalse(select.any { it.contains("IS_COLUMN_RETRIEVAL") })

        assertFailsWith<IllegalArgumentException> { UDFRegistry.aliasesOf(String::class) }
    }
}
