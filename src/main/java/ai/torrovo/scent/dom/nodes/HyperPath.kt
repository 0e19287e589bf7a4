package ai.torrovo.scent.dom.nodes

import java.util.Locale

/**
 * A css path standing for a group of nodes, with the share of the nodes it fits ([confidence]) and
 * the most common value of the nodes with its share. One line of `hyper-paths.txt`, see [format].
 * */
data class HyperPath(
    val path: String,
    val component: String? = null,
    val confidence: Double = 0.0,
    val comment: String? = null,
    val value: String = "",
    val valueConfidence: Double = 0.0
) {
    /**
     * The fields separated by tabs, a null one empty.
     * */
    fun format(): String {
        return listOf(path, component ?: "", String.format(Locale.ROOT, "%.4f", confidence), comment ?: "", value.replace(WHITESPACE, " "),
            String.format(Locale.ROOT, "%.4f", valueConfidence)).joinToString("\t")
    }

    override fun toString() = path

    companion object {
        private val WHITESPACE = Regex("\\s")

        /**
         * Parses a line written by [format]; null if the line has not six fields.
         * */
        fun parse(line: String): HyperPath? {
            val parts = line.split("\t")
            if (parts.size != 6 || parts[0].isBlank()) {
                return null
            }
            return HyperPath(parts[0], parts[1].ifEmpty { null }, parts[2].toDoubleOrNull() ?: 0.0,
                parts[3].ifEmpty { null }, parts[4], parts[5].toDoubleOrNull() ?: 0.0)
        }
    }
}
