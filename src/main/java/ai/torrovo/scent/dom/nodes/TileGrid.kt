/*
 * Pairs header tiles with the value tiles that follow them in a grid, collecting them in a
 * multimap ordered by node position. Consecutive column positions form half-open x ranges that
 * place each tile, by its centre, into a column.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.dom.nodes.nodePositionComparator
import ai.torrovo.pulsar.dom.nodes.node.ext.centerX
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.right

import com.google.common.collect.TreeMultimap

import org.jsoup.nodes.Node

class TileGrid(
    val columns: List<TileColumn>,
    val rows: List<TileRow>,
    val crosses: Map<Node, TileCross>
) {
    val m = rows.size
    val n = columns.size
    val order = m * n
    val size = m * n

    val verticals by usfLazy { columns.map { it.position } }
    val horizontals by usfLazy { rows.map { it.position } }

    /**
     * Lets findVariables pair first-column heads with their row values when the column count is
     * odd and above one.
     */
    var force = false

    fun findVariables(): TreeMultimap<Node, Node> {
        val variables = TreeMultimap.create<Node, Node>(nodePositionComparator, nodePositionComparator)

        // Each pair spans two neighbouring column positions, e.g. positions 0, 100, 200 give
        // (0,100) and (100,200).
        val columnEdges = columns.asSequence().map { it.position }.zipWithNext()
        // Zero columns or more than ten add nothing, so the map comes back empty.
        when (n) {
            // put table head into map
            1, 3, 5, 7, 9 -> if (n == 1 || force) {
                val mainColumn = columns[0]
                mainColumn.tiles.forEach { head ->
                    val cross = crosses[head]
                    if (cross != null) {
                        // Only tiles starting at or right of the head's right edge count as its
                        // values.
                        val values = cross.row.tiles.filter { it.left >= head.right }
                        variables.putAll(head, values)
                    }
                }
            }
            2, 4, 6, 8, 10 -> rows.forEach { row ->
                val columnGroups = row.tiles.asSequence().groupBy { columnIndex(it, columnEdges) }
                // groupBy keeps first-seen order, and overlapping windows make each group's first
                // tile the head of the next group.
                val groups = columnGroups.values.windowed(2)
                groups.forEach {
                    val head = it[0].first()
                    val values = it[1]
                    variables.putAll(head, values)
                }
            }
        }

        return variables
    }

    private fun columnIndex(node: Node, columnEdges: Sequence<Pair<Int, Int>>): Int {
        return indexOfFirst(node.centerX, columnEdges)
    }

    private fun indexOfFirst(x: Int, ranges: Sequence<Pair<Int, Int>>): Int {
        // Returns -1 when x lies in no range, such as a tile centred at or past the last column
        // position.
        return ranges.indexOfFirst { (left, right) -> left <= x && x < right}
    }
}
