/*
 * Checks, in a live browser page opened at originUrl, that injected scripts stay callable while
 * staying out of the page's key listings. Each test evaluates JavaScript through the driver and
 * compares the returned string or value. Session caches are reset and confuser cleared before each
 * test, and confuser is reset afterwards, so tests share no state.
 */
package ai.torrovo.scent.browser

import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ScentJsInjectionTests: WebDriverTestBase() {

    @BeforeEach
    fun setup() {
        session.globalCache.resetCaches()
        confuser.clear()
    }

    @AfterEach
    fun tearDown() {
        confuser.reset()
    }

    @Test
    open fun `Ensure injected js variables are not seen`() {
        runWebDriverTest(originUrl) { driver ->
            val windowVariables = driver.evaluate("JSON.stringify(Object.keys(window))").toString()
            assertTrue(windowVariables.contains("document"))
            assertTrue(windowVariables.contains("setTimeout"))
            assertTrue(windowVariables.contains("scrollTo"))

            // Splitting the JSON text on commas and trimming quotes leaves brackets on the end
            // names, e.g. ["document","x"] gives ["document and x"]. The substring filter is
            // unaffected.
            val variables = windowVariables.split(",").map { it.trim('"') }.filter { "__scent_" in it }

            assertEquals(0, variables.size)

            // Reachable by bare name even though Object.keys(window) did not list it.
            val result0 = driver.evaluate("typeof(__scent_utils__)").toString()
            assertEquals("function", result0)

            val names = listOf("__pulsar_utils__", "__pulsar_NodeFeatureCalculator", "__pulsar_NodeTraversor", "__scent_utils__")

            names.forEach { name ->
                val result = driver.evaluate("typeof($name)").toString()
                assertEquals("function", result)
            }

            // Undefined as a window property, which matches its absence from the key list above.
            val result1 = driver.evaluate("typeof(window.__scent_utils__)").toString()
            assertEquals("undefined", result1)

            val result2 = driver.evaluate("typeof(document.__pulsar_setAttributeIfNotBlank)").toString()
            assertEquals("function", result2)
        }
    }

    @Test
    open fun `Ensure no injected document variables are seen`() {
        runWebDriverTest(originUrl) { driver ->
            val nodeVariables = driver.evaluate("JSON.stringify(Object.keys(document))").toString()
            val variables = nodeVariables.split(",").map { it.trim('"') }
            println(variables)
            // Only the __scent_ prefix is filtered, because the __pulsar_ helper below is expected
            // to exist on document.
            val pulsarVariables = variables.filter { "__scent_" in it }
            assertTrue(pulsarVariables.isEmpty())
            val result2 = driver.evaluate("typeof(document.__pulsar_setAttributeIfNotBlank)").toString()
            assertEquals("function", result2)
        }
    }

    @Test
    open fun `when open a HTML page then script is injected`() {
        runWebDriverTest(originUrl) { driver ->
            val detail = driver.evaluateDetail("typeof(window)")
            println(detail)
            val detail2 = driver.evaluateDetail("typeof(document)")
            println(detail2)

            val r = driver.evaluate("__scent_utils__.add(1, 1)")
            // Passes only if evaluate returns an Int equal to 2, since equals against the Int 2
            // fails for other number types.
            assertEquals(2, r)
        }
    }
}
