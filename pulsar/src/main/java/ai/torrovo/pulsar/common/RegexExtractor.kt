package ai.torrovo.pulsar.common

/** Extracts pieces of text by regular expressions. */
class RegexExtractor {
    /** Group 1 of the first match of [regex] in [text], or "" if there is no match. */
    fun re1(text: String, regex: String): String {
        return regex.toRegex().find(text)?.groupValues?.getOrNull(1) ?: ""
    }
}
