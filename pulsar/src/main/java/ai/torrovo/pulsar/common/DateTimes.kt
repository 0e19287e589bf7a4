package ai.torrovo.pulsar.common

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object DateTimes {
    /** The zone all day boundaries are taken in: the system's. */
    val zoneId: ZoneId = ZoneId.systemDefault()

    /** The zone's offset now. */
    val zoneOffset: ZoneOffset get() = zoneId.rules.getOffset(Instant.now())

    /** A time later than any task's deadline. */
    val doomsday: Instant = Instant.parse("3000-01-01T00:00:00Z")

    /** The current local time as text, "yyyy-MM-dd HH:mm:ss" by default. */
    fun now(pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
        DateTimeFormatter.ofPattern(pattern).withZone(zoneId).format(Instant.now())

    /** The start of today in [zoneId]. */
    fun startOfDay(): Instant = LocalDate.now(zoneId).atStartOfDay(zoneId).toInstant()

    /** The time from [start] to now. */
    fun elapsedTime(start: Instant): Duration = Duration.between(start, Instant.now())
}
