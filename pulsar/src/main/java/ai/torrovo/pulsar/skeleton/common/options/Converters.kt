package ai.torrovo.pulsar.skeleton.common.options

import com.beust.jcommander.IStringConverter
import com.beust.jcommander.ParameterException
import java.awt.Dimension
import java.time.Duration
import java.time.Instant

/**
 * Reads a duration as `1d`, `2h`, `30m`, `10s`, `100ms`, or in the ISO form `PT1H`.
 */
class DurationConverter : IStringConverter<Duration> {
    override fun convert(value: String): Duration = parseDuration(value)
        ?: throw ParameterException("Bad duration <$value>, expect 1d, 2h, 30m, 10s, 100ms or PT1H")

    companion object {
        private val pattern = Regex("""^(-?\d+)(ms|s|m|h|d)$""")

        fun parseDuration(value: String): Duration? {
            val v = value.trim()
            if (v.startsWith("P", ignoreCase = true) || v.startsWith("-P", ignoreCase = true)) {
                return runCatching { Duration.parse(v.uppercase()) }.getOrNull()
            }
            val m = pattern.matchEntire(v.lowercase()) ?: return null
            val n = m.groupValues[1].toLong()
            return when (m.groupValues[2]) {
                "ms" -> Duration.ofMillis(n)
                "s" -> Duration.ofSeconds(n)
                "m" -> Duration.ofMinutes(n)
                "h" -> Duration.ofHours(n)
                else -> Duration.ofDays(n)
            }
        }
    }
}

/** Reads an instant in the ISO form, e.g. `2026-01-01T00:00:00Z` */
class InstantConverter : IStringConverter<Instant> {
    override fun convert(value: String): Instant = runCatching { Instant.parse(value) }
        .getOrElse { throw ParameterException("Bad instant <$value>") }
}

/** Reads an int range as `150..400` (the way an IntRange prints) or `150,400` */
class IntRangeConverter : IStringConverter<IntRange> {
    override fun convert(value: String): IntRange {
        val parts = value.split("..", ",").map { it.trim().toIntOrNull() }
        if (parts.size != 2 || parts.any { it == null }) throw ParameterException("Bad int range <$value>, expect 150..400")
        return IntRange(parts[0]!!, parts[1]!!)
    }
}

/** Reads a dimension as `280x280`, `280,280`, or the way a java.awt.Dimension prints */
class DimensionConverter : IStringConverter<Dimension> {
    override fun convert(value: String): Dimension {
        val numbers = Regex("""\d+""").findAll(value).map { it.value.toInt() }.toList()
        if (numbers.size != 2) throw ParameterException("Bad dimension <$value>, expect 280x280")
        return Dimension(numbers[0], numbers[1])
    }
}
