/*
 * Holds one compiled regex and the group numbers that give a key and a value, and orders rules by
 * pattern text.
 */
package ai.torrovo.scent.extract.common.extractor.regex

import java.util.regex.Pattern

@Deprecated("Use ML and X-SQL system instead")
class RegexExtractRule(regex: String, private val keyGroup: Int, private val valueGroup: Int
) : Comparable<RegexExtractRule> {

    /**
     * An invalid regex throws PatternSyntaxException here, at construction.
     */
    private val pattern = Pattern.compile(regex)

    fun extractToArray(text: String): Array<String> {
        val fields = arrayOf("", "")
        val matcher = pattern.matcher(text)
        // Only the first match counts. A miss, an out-of-range group or a group that did not take
        // part leaves both fields empty; otherwise both are trimmed of spaces and control
        // characters.
        if (matcher.find()) {
            val groupCount = matcher.groupCount()
            if (keyGroup <= groupCount && valueGroup <= groupCount) {
                val k = matcher.group(keyGroup)
                val v = matcher.group(valueGroup)
                if (k != null && v != null) {
                    fields[0] = k.trim { it <= ' ' }
                    fields[1] = v.trim { it <= ' ' }
                }
            }
        }
        return fields
    }

    override fun toString(): String {
        return pattern.toString()
    }

    override fun compareTo(other: RegexExtractRule): Int {
        // Rules with the same regex but different groups compare equal, so a TreeMultimap keeps
        // only one of them per label.
        return pattern.toString().compareTo(other.toString())
    }
}
