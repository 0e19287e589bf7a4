/*
 * Tests Priority13, an enum of 13 levels where NORMAL is 0 and a smaller value ranks higher, so
 * the enum order matches the value order.
 */
package ai.torrovo.pulsar.common

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class Priority13Test {
    @Test
    fun `levels are served highest first, by value and by enum order, and an unknown value maps to none`() {
        val levels = listOf(Priority13.HIGHER3, Priority13.HIGHER2, Priority13.HIGHER, Priority13.NORMAL, Priority13.LOWEST)
        assertEquals(levels, levels.sortedBy { it.value })
        assertEquals(levels, levels.sorted())
        assertEquals(13, Priority13.entries.size)
        assertEquals(0, Priority13.NORMAL.value)
        // <= compares by enum order, so it keeps HIGHER2 and the levels above it.
        assertEquals(listOf(Priority13.HIGHER3, Priority13.HIGHER2), levels.filter { it <= Priority13.HIGHER2 })
        assertEquals(Priority13.HIGHER2, Priority13.valueOfOrNull(Priority13.HIGHER2.value))
        // 1 is no level's value, so the lookup returns null instead of throwing.
        assertNull(Priority13.valueOfOrNull(1))
        // Values strictly increase in declaration order.
        assertTrue(Priority13.entries.zipWithNext().all { (a, b) -> a.value < b.value })
    }
}
