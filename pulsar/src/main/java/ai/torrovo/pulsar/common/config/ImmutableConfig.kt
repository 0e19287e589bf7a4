package ai.torrovo.pulsar.common.config

import java.time.Duration

/**
 * Settings by name. A value is read from the system properties first, then from the values this
 * config holds, and else the caller's default is used.
 */
open class ImmutableConfig(values: Map<String, String> = mapOf()) {
    protected val values: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap(values)

    /** The value this config holds, without the system properties. */
    internal open fun localValue(name: String): String? = values[name]

    open fun get(name: String): String? = System.getProperty(name) ?: localValue(name)

    fun get(name: String, defaultValue: String): String = get(name) ?: defaultValue

    fun getBoolean(name: String, defaultValue: Boolean): Boolean {
        return when (get(name)?.trim()?.lowercase()) {
            "true" -> true
            "false" -> false
            else -> defaultValue
        }
    }

    fun getInt(name: String, defaultValue: Int): Int = get(name)?.trim()?.toIntOrNull() ?: defaultValue

    /** A duration written as ISO-8601 ("PT10S"), as a number with a unit ("500ms", "10s", "5m", "2h", "1d") or as seconds. */
    fun getDuration(name: String, defaultValue: Duration): Duration = get(name)?.let { parseDuration(it) } ?: defaultValue

    /** The comma-separated values, or [defaultValue] if the name is unset. */
    fun getStrings(name: String, vararg defaultValue: String): Array<String> {
        return get(name)?.split(',')?.toTypedArray() ?: arrayOf(*defaultValue)
    }

    /** The comma-separated values, each trimmed, blanks dropped; or [defaultValue] if the name is unset. */
    fun getTrimmedStrings(name: String, vararg defaultValue: String): Array<String> {
        return get(name)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.toTypedArray() ?: arrayOf(*defaultValue)
    }

    /** The values this config holds (system properties aside). */
    open fun unbox(): Map<String, String> = values.toSortedMap()

    fun toVolatileConfig(): VolatileConfig = VolatileConfig(this)

    override fun toString(): String = unbox().toString()

    companion object {
        val EMPTY = ImmutableConfig()

        private val DURATION = "(\\d+)\\s*(ms|s|m|h|d)?".toRegex()

        /** Parses a duration text, see [getDuration]; null if it is neither form. */
        fun parseDuration(text: String): Duration? {
            val s = text.trim()
            if (s.startsWith("P", ignoreCase = true) || s.startsWith("-P", ignoreCase = true)) {
                return runCatching { Duration.parse(s) }.getOrNull()
            }
            val match = DURATION.matchEntire(s.lowercase()) ?: return null
            val n = match.groupValues[1].toLong()
            return when (match.groupValues[2]) {
                "ms" -> Duration.ofMillis(n)
                "m" -> Duration.ofMinutes(n)
                "h" -> Duration.ofHours(n)
                "d" -> Duration.ofDays(n)
                else -> Duration.ofSeconds(n)
            }
        }
    }
}
