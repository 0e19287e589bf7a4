/*
 * Wraps a jsoup Element as a DocumentFragment tagged with a VisualComponentType, and lazily
 * derives from that element its ordered tiles, a tile grid, tile and layout graphs, and the layout
 * frame with its aligning pattern. findVariables reads that pattern and the frame's principal grid
 * to pair key nodes with value nodes in the variables multimap, and for any other pattern uses the
 * tile grid's own variable search instead. The score packs focused-area similarity, screen index
 * and tile count into a three-feature vector. The companion's toResultSet flattens a list of
 * components into a SQL result set with one row per component.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.ScoreVector
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.dom.DocumentFragment
import ai.torrovo.pulsar.dom.nodes.nodeComparator
import ai.torrovo.pulsar.dom.nodes.nodePositionComparator
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.nodes.node.ext.numTextNodes
import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.textNodeDensity
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.scent.analysis.corpus.VisualComponentType
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.node.ext.focusedAreaSim
import ai.torrovo.scent.dom.nodes.node.ext.geoOrder
import ai.torrovo.scent.dom.nodes.node.ext.numTiles
import ai.torrovo.scent.dom.nodes.node.ext.nthScreen
import ai.torrovo.scent.dom.nodes.node.ext.pid
import ai.torrovo.scent.dom.nodes.node.ext.relativePath
import ai.torrovo.scent.dom.nodes.node.ext.tileDensity
import ai.torrovo.scent.dom.nodes.node.ext.visualDocument
import ai.torrovo.scent.dom.nodes.node.ext.isRegularComponent
import ai.torrovo.scent.dom.nodes.node.ext.isSimpleList
import ai.torrovo.scent.dom.nodes.node.ext.isSimpleTable
import ai.torrovo.scent.dom.nodes.node.ext.isTile

import com.google.common.collect.TreeMultimap

import java.sql.ResultSet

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

    /**
     * A blank value means no unique path; hasUniquePath and the "UP" column of toResultSet read it
     * that way.
     */
    var uniquePath: String = ""

    /**
     * Mutable flag that toResultSet reports as "E" in its last column.
     */
    var isEnabled: Boolean = true

    val isDisabled: Boolean get() = !isEnabled

    /**
     * The score of the component
     * */
    val score by usfLazy { score() }

    /**
     * The tiles of the component sorted by the geo order
     * */
    val orderedTiles: List<Node> by usfLazy {
        // Tiles are collected in document preorder, because NodeTraversor calls head before
        // visiting children.
        val orderedTiles = mutableListOf<Node>()
        NodeTraversor.traverse(object : NodeVisitor {
            override fun head(node: Node, depth: Int) {
                if (node.isTile()) {
                    orderedTiles.add(node)
                }
            }
        }, element)

        // sortedBy returns a new list, and that list becomes the lazy value. The sort is stable,
        // so tiles with equal geoOrder keep their document order.
        orderedTiles.sortedBy { it.geoOrder }
    }

    /**
     * The tile grid
     * */
    val tileGrid: TileGrid by usfLazy {
        TileGridBuilder(element, false).build()
    }

    /**
     * The tile graph.
     * A tile is one or more blocks of texts whose HTML elements could be laid out in one line.
     * A graph is built with these tiles
     * */
    val tileGraph: DirectedGeometricGraph by usfLazy {
        GraphBuilder(element).build()
    }

    /**
     * The layout graph of the component, only visible and block layout vertexes are retained in the
     * layout graph
     * */
    val layoutGraph: DirectedGeometricGraph by usfLazy {
        // blockOnly = true restricts the graph to block layout vertexes, unlike tileGraph.
        GraphBuilder(element, blockOnly = true).build()
    }

    /**
     * The frame of the layout graph.
     * */
    val layoutFrame: DiagonalOrientedFrame by usfLazy {
        layoutGraph.getFrame()
    }

    /**
     * The aligning pattern of the layout frame.
     * */
    val pattern: GridPattern by usfLazy { calculateTabularPattern(layoutFrame) }

    /**
     * Keys are ordered by nodeComparator and values by nodePositionComparator. Because this is a
     * set multimap, putting the same key-value pair twice stores it once.
     */
    val variables: TreeMultimap<Node, Node> = TreeMultimap.create(nodeComparator, nodePositionComparator)

    val visualDocument get() = element.ownerDocument.visualDocument

    val relativePath get() = element.relativePath

    val hasUniquePath get() = uniquePath.isNotBlank()

    val parentComponent get() = parent as? VisualComponent

    val childComponents get() = children.mapNotNull { it as? VisualComponent }

    val rectangle get() = element.rectangle

    /**
     * A component is a natural component if it is a simple table or a simple list
     * */
    fun isNatural() = element.isSimpleTable() || element.isSimpleList()

    fun partition() {
    }

    /**
     * Results are added to variables without clearing them first, so repeated calls only add pairs
     * that are not already there.
     */
    fun findVariables() {
        val grid = layoutFrame.principalGrid
        when (pattern) {
            // The first row holds keys and the second row holds the values at the same index, so
            // grid[0][2] pairs with grid[1][2].
            GridPattern.ROW2 -> {
                grid[0].mapIndexed { i, vertex -> addVariable(vertex, grid[1][i]) }
            }
            GridPattern.COL2  -> {
                grid.getColumn(0).mapIndexed { i, vertex -> addVariable(vertex, grid[i][1]) }
            }
            // Columns 0 and 2 hold keys and the column to their right holds the values, so
            // grid[3][2] pairs with grid[3][3].
            GridPattern.COL4 -> {
                arrayOf(0, 2).forEach { j ->
                    grid.getColumn(j).mapIndexed { i, vertex -> addVariable(vertex, grid[i][j + 1]) }
                }
            }
            GridPattern.COL6 -> {
                arrayOf(0, 2, 4).forEach { j ->
                    grid.getColumn(j).mapIndexed { i, vertex -> addVariable(vertex, grid[i][j + 1]) }
                }
            }
            else -> {
                findWeakColumnedVariables()
            }
        }
    }

    private fun findWeakColumnedVariables() {
        tileGrid.findVariables().forEach { key, value -> addVariableIfNotNull(key, value) }
    }

    private fun addVariable(key: NodeVertex, value: NodeVertex) {
        addVariableIfNotNull(key.data.node, value.data.node)
    }

    /**
     * Vertexes whose data carries no node are skipped silently.
     */
    private fun addVariableIfNotNull(key: Node?, value: Node?) {
        if (key != null && value != null) {
            variables.put(key, value)
        }
    }

    private fun score(): ScoreVector {
        val e = element

        // The similarity is scaled to a percentage, truncated, then floored to a multiple of ten:
        // 0.87 becomes 87 and then 80.
        val a = (e.focusedAreaSim * 100).toInt().div(10) * 10
        // Negated so that a component on an earlier screen gets a higher feature.
        val b = -e.nthScreen
        // The tile count is capped at 30 and floored to tens, so 27 gives 20 and 45 gives 30.
        val c = minOf(e.numTiles, 30).div(10) * 10

        val features = intArrayOf(a, b, c)

        // The vector's label is the feature count, which is "3" here.
        return ScoreVector("${features.size}", *features)
    }

    companion object {
        fun toResultSet(components: List<VisualComponent>, options: HarvestOptions): ResultSet {
            val rs = ResultSets.newSimpleResultSet()
            // Only TND and TLD are declared as DOUBLE columns, with arguments 4 and 1. Every other
            // column uses ResultSets.addColumn defaults.
            val floatFields = arrayOf("TND", "TLD")
            // This column order must match the argument order of addRow below.
            arrayOf("NO", "PID", "X", "Y", "W", "H", "Name", "Parent",
                    "NC", "NS", "TN", "TND", "TL", "TLD",
                    "Memo", "TAG", "UP", "R", "E"
            ).forEach {
                if (floatFields.contains(it)) {
                    rs.addColumn(it, java.sql.Types.DOUBLE, 4, 1)
                } else {
                    ResultSets.addColumn(rs, it)
                }
            }

            components.forEachIndexed { i, c ->
                val e = c.element
                val p = c.parentComponent?.element
                val r = e.rectangle
                // Names longer than 18 characters are shortened in the middle with "..". A missing
                // parent gives an empty name.
                val name = StringUtils.abbreviateMiddle(e.name, "..", 18)
                val parentName = StringUtils.abbreviateMiddle(p?.name ?: "", "..", 18)
                // 18 means the max number of characters to display in a column
                val unique = if (c.hasUniquePath) "U" else ""
                // Only the second element of the pair returned by isRegularComponent is exported,
                // as column "R".
                val regular = e.isRegularComponent(options).second
                val tag = e.tagName().take(3).toUpperCase()
                val enabled = if (c.isEnabled) "E" else ""
                rs.addRow(1 + i, e.pid, r.x, r.y, r.width, r.height,
                        name, parentName,
                        c.children.size, e.nthScreen, e.numTextNodes, e.textNodeDensity, e.numTiles, e.tileDensity,
                        c.memo,
                        tag, unique, regular, enabled)
            }

            return rs
        }
    }
}
