package ai.torrovo.pulsar.dom.nodes

/**
 * A box on the rendered page, as the browser writes it in the `vi` attribute: "left top width height".
 * */
data class DOMRect(
    var left: Double = 0.0,
    var top: Double = 0.0,
    var width: Double = 0.0,
    var height: Double = 0.0
) {
    constructor(left: Int, top: Int, width: Int, height: Int) :
            this(left.toDouble(), top.toDouble(), width.toDouble(), height.toDouble())

    override fun toString() = "$left $top $width $height"

    companion object {
        /**
         * Parses "left top width height"; a blank or malformed string gives the empty box at 0, 0.
         * */
        fun parseDOMRect(rect: String?): DOMRect {
            val parts = rect?.trim()?.split(Regex("\\s+"))?.mapNotNull { it.toDoubleOrNull() } ?: listOf()
            if (parts.size != 4) {
                return DOMRect()
            }
            return DOMRect(parts[0], parts[1], parts[2], parts[3])
        }
    }
}
