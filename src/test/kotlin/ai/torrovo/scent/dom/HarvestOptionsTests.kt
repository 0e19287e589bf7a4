package ai.torrovo.scent.dom

import ai.torrovo.pulsar.common.config.VolatileConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

/**
 * Options round-trip through their command line: a clone keeps the modified values, also those of
 * fields whose option names differ from the field names.
 * */
class HarvestOptionsTests {
    @Test
    fun testCloneKeepsModifiedOptions() {
        val options = HarvestOptions.parse("-minPointRecall 0.5 -minRecall 0.3 -nScreens 3", VolatileConfig())
        val clone = options.cloneOptions()
        assertEquals(listOf(0.5, 0.3), listOf(clone.minimumPointRecall, clone.minimumRecall))
        assertEquals(3, clone.nScreens)
        assertEquals(0.0, clone.minimumPrecision)
    }

    @Test
    fun testItemOptionsKeepItemEventHandlers() {
        val options = HarvestOptions.parse("-nScreens 3", VolatileConfig())
        assertSame(options.itemEventHandlers, options.createItemOptions().eventHandlers)
    }
}
