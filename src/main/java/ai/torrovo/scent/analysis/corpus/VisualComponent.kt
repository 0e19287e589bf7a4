/*
 * Wraps a DOM element as a visual component and derives layout views from it on first use: tiles
 * in geometric order, a tile grid, two geometric graphs, and the frame and grid pattern of the
 * layout graph. findVariables reads that pattern and pairs cells of the frame's principal grid as
 * key and value nodes. If no pattern matches, it takes the pairs the tile grid finds instead. All
 * pairs collect in a sorted multimap. A score vector ranks components by focused-area similarity,
 * screen index and tile count. The companion object turns a list of components into a result set
 * with one row each.
 */
package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.common.ScoreVector
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.dom.nodes.nodeComparator
import ai.torrovo.pulsar.dom.nodes.nodePositionComparator
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.nodes.node.ext.numTextNodes
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.textNodeDensity
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.DiagonalOrientedFrame
import ai.torrovo.scent.dom.nodes.DirectedGeometricGraph
import ai.torrovo.scent.dom.nodes.DocumentFragment
import ai.torrovo.scent.dom.nodes.GraphBuilder
import ai.torrovo.scent.dom.nodes.GridPattern
import ai.torrovo.scent.dom.nodes.NodeVertex
import ai.torrovo.scent.dom.nodes.TileGrid
import ai.torrovo.scent.dom.nodes.TileGridBuilder
import ai.torrovo.scent.dom.nodes.calculateTabularPattern
import ai.torrovo.scent.dom.nodes.node.ext.geoOrder
import ai.torrovo.scent.dom.nodes.node.ext.focusedAreaSim
import ai.torrovo.scent.dom.nodes.node.ext.isRegularComponent
import ai.torrovo.scent.dom.nodes.node.ext.isSimpleList
import ai.torrovo.scent.dom.nodes.node.ext.isSimpleTable
import ai.torrovo.scent.dom.nodes.node.ext.isTile
import ai.torrovo.scent.dom.nodes.node.ext.nthScreen
import ai.torrovo.scent.dom.nodes.node.ext.numTiles
import ai.torrovo.scent.dom.nodes.node.ext.pid
import ai.torrovo.scent.dom.nodes.node.ext.relativePath
import ai.torrovo.scent.dom.nodes.node.ext.tileDensity

import com.google.common.collect.TreeMultimap

import java.awt.Rectangle
import java.sql.ResultSet
import java.sql.Types

import org.apache.commons.lang3.StringUtils
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

class VisualComponent(
    element: Element,
    val type: VisualComponentType,
    var memo: String = ""
) : DocumentFragment(element) {

    var uniquePath = ""
    var isEnabled = true
    val isDisabled get() = !isEnabled

    /**
     * Built once, on first read, through the usfLazy delegate from the private score() below.
     */
    val score: ScoreVector by usfLazy { score() }
    /**
     * Head is called before a node's children, so tiles are first gathered in document pre-order.
     * Because sortedBy is stable, tiles with equal geoOrder keep that order.
     */
    val orderedTiles: List<Node> by usfLazy {
        val tiles = mutableListOf<Node>()
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                if (node.isTile()) {
                    tiles.add(node)
                }
            }

            override fun tail(node: Node, depth: Int) {
            }
        }, element)
        tiles.sortedBy { it.geoOrder }
    }
    val tileGrid: TileGrid by usfLazy { TileGridBuilder(element, false).build() }
    val tileGraph: DirectedGeometricGraph by usfLazy { GraphBuilder(element).build() }
    /**
     * Differs from tileGraph only in analyzeReferredNode = true. layoutFrame, pattern and
     * therefore findVariables all build on this graph, not on tileGraph.
     */
    val layoutGraph: DirectedGeometricGraph by usfLazy { GraphBuilder(element, analyzeReferredNode = true).build() }
    val layoutFrame: DiagonalOrientedFrame by usfLazy { layoutGraph.getFrame() }
    val pattern: GridPattern by usfLazy { calculateTabularPattern(layoutFrame) }
    /**
     * Keys are ordered by nodeComparator and values by nodePositionComparator. A pair those
     * comparators judge equal to one already stored is not added again.
     */
    val variables: TreeMultimap<Node, Node> = TreeMultimap.create<Node, Node>(nodeComparator, nodePositionComparator)
    val relativePath get() = element.relativePath
    val hasUniquePath get() = uniquePath.isNotBlank()
    val parentComponent get() = parent as? VisualComponent
    val childComponents get() = children.mapNotNull { it as? VisualComponent }
    val rectangle: Rectangle get() = element.rectangle
    val name: String get() = element.name
    val isNatural get() = element.isSimpleTable() || element.isSimpleList()

    fun partition() {}

    /**
     * Each case takes a key cell and puts the cell to its right, or the cell below it, beside it
     * as the value. In ROW2, grid[0][j] maps to grid[1][j]. In COL4, columns 0 and 2 are keys, so
     * grid[3][2] maps to grid[3][3]. Results accumulate in variables, which is not cleared first.
     */
    fun findVariables() {
        val grid = layoutFrame.principalGrid
        when (pattern) {
            GridPattern.ROW2 -> grid[0].forEachIndexed { j, v -> addVariable(v, grid[1][j]) }
            GridPattern.COL2 -> grid.getColumn(0).forEachIndexed { i, v -> addVariable(v, grid[i][1]) }
            GridPattern.COL4 -> {
                listOf(0, 2).forEach { j -> grid.getColumn(j).forEachIndexed { i, v -> addVariable(v, grid[i][j + 1]) } }
            }
            GridPattern.COL6 -> {
                listOf(0, 2, 4).forEach { j -> grid.getColumn(j).forEachIndexed { i, v -> addVariable(v, grid[i][j + 1]) } }
            }
            else -> findWeakColumnedVariables()
        }
    }

    /**
     * Used for every pattern not handled above.
     */
    private fun findWeakColumnedVariables() {
        val multimap = tileGrid.findVariables()
        multimap.forEach { key, value -> addVariableIfNotNull(key, value) }
    }

    /**
     * Unwraps each vertex to its DOM node. Either node may be null; the callee drops such pairs.
     */
    private fun addVariable(key: NodeVertex, value: NodeVertex) {
        return addVariableIfNotNull(key.data.node, value.data.node)
    }

    /**
     * A pair with a missing side is skipped without notice, so variables only ever holds non-null
     * nodes.
     */
    private fun addVariableIfNotNull(key: Node?, value: Node?) {
        if (key == null || value == null) {
            return
        }

        variables.put(key, value)
    }

    /**
     * Worked example: focusedAreaSim 0.87 gives 87, then 80. nthScreen 2 gives -2, so earlier
     * screens rank higher. numTiles 47 is capped to 30 and stays 30, while 14 gives 10. The vector
     * is labelled "3", from the factor count.
     */
    private fun score(): ScoreVector {
        val e = element
        // similarity and tile count are rounded down to steps of ten
        val factors = intArrayOf(
            (e.focusedAreaSim * 100).toInt() / 10 * 10,
            -e.nthScreen,
            minOf(e.numTiles, 30) / 10 * 10
        )
        return ScoreVector(factors.size.toString(), *factors)
    }

    companion object {
        fun toResultSet(components: List<VisualComponent>, options: HarvestOptions): ResultSet {
            val rs = ResultSets.newSimpleResultSet()
            // TND and TLD become DOUBLE columns with the given size arguments; every other column
            // uses ResultSets' default. The order of fields must match the order of the addRow
            // arguments below.
            val floatFields = arrayOf("TND", "TLD")
            val fields = arrayOf(
                "NO", "PID", "X", "Y", "W", "H", "Name", "Parent",
                "NC", "NS", "TN", "TND", "TL", "TLD", "Memo", "TAG", "UP", "R", "E"
            )
            fields.forEach {
                if (floatFields.contains(it)) {
                    rs.addColumn(it, Types.DOUBLE, 4, 1)
                } else {
                    ResultSets.addColumn(rs, it)
                }
            }
            components.forEachIndexed { i, c ->
                val e = c.element
                val p = c.parentComponent?.element
                val r = e.rectangle
                // Names are shortened in the middle with ".." to at most 18 characters. A
                // component without a parent component gets an empty parent name.
                val name = StringUtils.abbreviateMiddle(e.name, "..", 18)
                val parentName = StringUtils.abbreviateMiddle(p?.name ?: "", "..", 18)
                // Flags are written as a single letter when set and as an empty string otherwise.
                val hasUniquePath = if (c.hasUniquePath) "U" else ""
                // Only the second value of the pair from isRegularComponent goes into column R.
                val regular = e.isRegularComponent(options).second
                val tag = e.tagName().take(3).uppercase()
                val enabled = if (c.isEnabled) "E" else ""
                // NO is the 1-based position in the input list. NC counts all children of the
                // fragment, not just those that are VisualComponents.
                rs.addRow(
                    1 + i,
                    e.pid,
                    r.x,
                    r.y,
                    r.width,
                    r.height,
                    name,
                    parentName,
                    c.children.size,
                    e.nthScreen,
                    e.numTextNodes,
                    e.textNodeDensity,
                    e.numTiles,
                    e.tileDensity,
                    c.memo,
                    tag,
                    hasUniquePath,
                    regular,
                    enabled
                )
            }

            return rs
        }
    }
}
