package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.scent.dom.nodes.node.ext.alignedLeft
import ai.torrovo.scent.dom.nodes.node.ext.alignedTop
import ai.torrovo.scent.dom.nodes.node.ext.isTile
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/** Tiles whose left edges line up, top to bottom */
class TileColumn(val position: Int, val tiles: List<Node>)

/** Tiles whose top edges line up, left to right */
class TileRow(val position: Int, val tiles: List<Node>)

/** The row and the column a tile belongs to */
class TileCross(val row: TileRow, val column: TileColumn)

/**
 * Builds the grid of the tiles under [element]: a column of each aligned left with two tiles or
 * more, a row of each aligned top with two tiles or more. [force] makes the grid look for variables
 * with an odd number of columns, see [TileGrid.findVariables].
 * */
class TileGridBuilder(val element: Element, val force: Boolean = false) {
    fun build(): TileGrid {
        val tiles = mutableListOf<Node>()
        element.forEach(true) { if (it.isTile()) tiles.add(it) }

        val allColumns = tiles.groupBy { it.alignedLeft }.toSortedMap()
            .map { (left, nodes) -> TileColumn(left, nodes.sortedBy { it.top }) }
        val allRows = tiles.groupBy { it.alignedTop }.toSortedMap()
            .map { (top, nodes) -> TileRow(top, nodes.sortedBy { it.left }) }

        val columnOf = allColumns.flatMap { c -> c.tiles.map { it to c } }.toMap()
        val crosses = allRows.flatMap { r -> r.tiles.map { it to TileCross(r, columnOf.getValue(it)) } }.toMap()

        val grid = TileGrid(allColumns.filter { it.tiles.size >= 2 }, allRows.filter { it.tiles.size >= 2 }, crosses)
        grid.force = force
        return grid
    }
}
