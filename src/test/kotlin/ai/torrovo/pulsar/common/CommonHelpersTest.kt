/*
 * Tests two helpers. DateTimeDetector finds dates and times in free text written in slash,
 * Chinese, month-name and ISO forms. ConcurrentExpiringLRUCache is checked for least-recently-used
 * eviction, reads with a maximum age, and computeIfAbsent.
 */
package ai.torrovo.pulsar.common

import ai.torrovo.pulsar.common.concurrent.ConcurrentExpiringLRUCache
import org.junit.jupiter.api.Test
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CommonHelpersTest {
    @Test
    fun `dates and times are found in the forms pages write them`() {
        val detector = DateTimeDetector()
        assertEquals(LocalDate.of(2024, 3, 5), detector.detectDate("Posted 2024/3/5 by admin"))
        assertEquals(LocalDate.of(2023, 12, 1), detector.detectDate("发布于2023年12月1日"))
        assertEquals(LocalDate.of(2021, 3, 9), detector.detectDate("on Mar 9, 2021"))
        // 7/4/2021 is read month first, as July 4.
        assertEquals(LocalDate.of(2021, 7, 4), detector.detectDate("due 7/4/2021, month first"))
        assertEquals(LocalDateTime.of(2024, 3, 5, 10, 20, 30), detector.detectDateTime("2024-03-05 10:20:30 UTC"))
        // A date with no time gives null from the strict call, while the lenient call fills in
        // midnight.
        assertNull(detector.detectDateTime("2024-03-05 only"))
        assertEquals(LocalDateTime.of(2024, 3, 5, 0, 0), detector.detectDateTimeLeniently("2024-03-05 only"))
        // Month 13 and day 40 are out of range, so no date is found.
        assertNull(detector.detectDate("2024-13-40 is no date"))
    }

    @Test
    fun `the cache drops the least recently used entry and reads old entries as missing`() {
        // Capacity 2. Reading a makes b the least recently used entry, so adding c evicts b.
        val cache = ConcurrentExpiringLRUCache<String, Int>(Duration.ofMinutes(1), 2)
        cache.putDatum("a", 1)
        cache.putDatum("b", 2)
        cache.getDatum("a")
        cache.putDatum("c", 3)
        assertNull(cache.getDatum("b"))
        assertEquals(1, cache.getDatum("a"))
        // A negative maximum age makes every entry too old, so a present entry reads as null.
        assertNull(cache.getDatum("a", Duration.ofNanos(-1)))
        // An existing key keeps its value, 3 rather than 9. An absent key stores and returns the
        // computed 7.
        assertEquals(3, cache.computeIfAbsent("c") { 9 })
        assertEquals(7, cache.computeIfAbsent("d") { 7 })
    }
}
