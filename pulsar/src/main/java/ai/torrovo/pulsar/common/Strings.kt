package ai.torrovo.pulsar.common

import java.util.Locale

object Strings {
    private val HTML_TAG = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>".toRegex()

    /** A byte count in the shortest unit, e.g. 1536 -> "1.5 KiB". */
    fun compactFormat(bytes: Long): String {
        if (bytes < 1024 && bytes > -1024) {
            return "$bytes B"
        }
        var value = bytes.toDouble()
        var unit = 0
        while ((value >= 1024 || value <= -1024) && unit < 6) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %siB", value, "KMGTPE"[unit - 1])
    }

    fun compactFormat(bytes: Int): String = compactFormat(bytes.toLong())

    /** Whether the text holds an HTML tag. */
    fun hasHTMLTags(text: String): Boolean = HTML_TAG.containsMatchIn(text)

    /** The longest suffix the two texts share. */
    fun commonSuffix(a: String, b: String): String = a.commonSuffixWith(b)

    /**
     * A CSS-style name: camel case split into lower-case words joined by '-', e.g. "TitleName" ->
     * "title-name"; null for a blank text.
     */
    fun csslize(text: String?): String? {
        if (text.isNullOrBlank()) {
            return null
        }
        return text.trim()
            .replace("([a-z0-9])([A-Z])".toRegex(), "$1-$2")
            .replace("[\\s_]+".toRegex(), "-")
            .lowercase()
    }
}
