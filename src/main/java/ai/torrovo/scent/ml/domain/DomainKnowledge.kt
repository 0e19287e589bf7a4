/*
 * Holds regex pattern strings for product-page texts, each paired with a sample text and with a
 * semantic label, and answers lookups between patterns and labels. Pattern lookups compare the
 * pattern string exactly against the keys and never run the regex. REGEX_TO_LABELS holds the
 * compiled regexes for matching real text.
 */
package ai.torrovo.scent.ml.domain

/**
 * Domain knowledge for structural node modeling.
 * */
object DomainKnowledge {

    /**
     * Map from patterns to examples.
     * */
    val PATTERN_TO_EXAMPLES = mapOf(
        "[0-9.]+% positive" to "99.4% positive",
        "^RMB [0-9,.]+$" to "RMB 2,117.38",
        "^US \\$[0-9,.]+$" to "US $299.99",
        """^\(US \$[0-9,.]+ / unit\)$""" to "(US $115.00 / unit)",
        "^[0-9,.]+ sold$" to "1,350 sold",
        "^[0-9,.]+ have already sold.$" to "1,203 have already sold.",
        "^[0-9,.]+ available$" to "8 available",
        "More than [0-9,.]+ available" to "More than 10 available",
        "^[0-9,.]+ days returns$" to "14 days returns",
        """^\([0-9,.]+% off\)$""" to "(33% off)",
    )

    /**
     * Labels are not unique: "Availability" belongs to two patterns, so reverse lookups must allow
     * several results.
     */
    val PATTERN_TO_LABELS = mapOf(
        "[0-9.]+% positive" to "Seller Rating",
        "^RMB [0-9,.]+$" to "Price RMB",
        "^US \\$[0-9,.]+$" to "Price USD",
        """^\(US \$[0-9,.]+ / unit\)$""" to "Price USD unit",
        "^[0-9,.]+ sold$" to "Sales Information",
        "^[0-9,.]+ have already sold.$" to "Sales Information - Already",
        "^[0-9,.]+ available$" to "Availability",
        "More than [0-9,.]+ available" to "Availability",
        "^[0-9,.]+ days returns$" to "Return Policy",
        """^\([0-9,.]+% off\)$""" to "Discount Information"
    )

    /**
     * Each key is compiled once when the object is initialized. The map keeps the declaration
     * order of PATTERN_TO_LABELS.
     */
    val REGEX_TO_LABELS = PATTERN_TO_LABELS.mapKeys { Regex(it.key) }

    /**
     * Kept as a list of pairs rather than a map so that a label shared by several patterns keeps
     * every one of them.
     */
    val DOMAIN_KNOWN_LABEL_TO_PATTERNS = PATTERN_TO_LABELS.entries.map { it.value to it.key }

    /**
     * Scans all label values linearly.
     */
    fun isDomainKnownLabel(label: String): Boolean {
        return label in PATTERN_TO_LABELS.values
    }

    /**
     * Returns null for a text that only matches a pattern; the argument must be the exact pattern
     * string.
     */
    fun getDomainKnownLabel(pattern: String): String? {
        return PATTERN_TO_LABELS[pattern]
    }

    fun isDomainKnownPattern(pattern: String): Boolean {
        return pattern in PATTERN_TO_LABELS.keys
    }

    /**
     * For example, "Availability" yields both availability patterns in declaration order, and an
     * unknown label yields an empty list.
     */
    fun getDomainKnownPatterns(label: String): List<String> {
        return DOMAIN_KNOWN_LABEL_TO_PATTERNS.filter { it.first == label }.map { it.second }
    }
}
