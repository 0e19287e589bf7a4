package ai.torrovo.pulsar.common.urls

import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.Priority13
import java.time.Instant

/**
 * The base of the url classes. Two urls are equal when their url strings are equal, whatever
 * their arguments.
 */
abstract class AbstractUrl(
    override var url: String,
    override var args: String? = null,
    override val referrer: String? = null,
    override var priority: Int = Priority13.NORMAL.value,
) : ComparableUrlAware {

    override val label: String get() = argValue("-label") ?: ""

    override val deadline: Instant
        get() = argValue("-deadline")?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: DateTimes.doomsday

    /**
     * The token after the last occurrence of [name] in the arguments.
     */
    private fun argValue(name: String): String? {
        val tokens = args?.trim()?.split(WHITESPACE) ?: return null
        val i = tokens.lastIndexOf(name)
        return if (i >= 0) tokens.getOrNull(i + 1) else null
    }

    override fun compareTo(other: UrlAware): Int = url.compareTo(other.url)

    override fun equals(other: Any?): Boolean = other === this || (other is UrlAware && other.url == url)

    override fun hashCode(): Int = url.hashCode()

    override fun toString(): String = if (args.isNullOrBlank()) url else "$url $args"

    companion object {
        private val WHITESPACE = "\\s+".toRegex()
    }
}
