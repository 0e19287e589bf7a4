package ai.torrovo.scent.dom.web

/**
 * A node of a category tree in one line: id, parent id, depth, number of children, path, symbol and
 * url, separated by tabs.
 * */
data class SlimWebNode(
    val id: Long,
    val parentId: Long,
    val depth: Int,
    val numChildren: Int,
    val path: String,
    val symbol: String,
    val url: String
) {
    override fun toString() = listOf(id, parentId, depth, numChildren, path, symbol, url).joinToString("\t")

    companion object {
        /**
         * Parses a line written by [toString].
         * */
        fun parse(line: String): SlimWebNode {
            val parts = line.split("\t")
            require(parts.size == 7) { "Expect 7 fields separated by tabs: $line" }
            return SlimWebNode(parts[0].trim().toLong(), parts[1].trim().toLong(), parts[2].trim().toInt(),
                parts[3].trim().toInt(), parts[4], parts[5], parts[6].trim())
        }
    }
}
