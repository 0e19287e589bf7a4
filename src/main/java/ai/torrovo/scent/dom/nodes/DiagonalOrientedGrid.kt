package ai.torrovo.scent.dom.nodes

/**
 * A grid of vertices, [m] rows by [n] columns, laid out from the top-left corner to the
 * bottom-right one.
 * */
class DiagonalOrientedGrid(val vertices: Array<Array<NodeVertex>> = arrayOf()) {
    val m get() = vertices.size

    val n get() = vertices.firstOrNull()?.size ?: 0

    /** At most one cell: there is nothing inside to split */
    val isUnitGrid get() = m <= 2 && n <= 2

    operator fun get(i: Int): Array<NodeVertex> = vertices[i]

    fun getColumn(j: Int): List<NodeVertex> = vertices.map { it[j] }

    override fun toString() = "Grid_$m,$n"
}
