/*
 * Keeps a graph of screen points built from element rectangles. Each rectangle becomes four corner
 * vertices joined by edges that point right and down. A point-to-vertex index holds at most one
 * vertex per point, so neighbouring rectangles share corners. addRectangle attaches the DOM node
 * to the top-left vertex and then calls addGrid, which goes through addVertex so the index and the
 * graph stay in step. Queries follow collinear edges to collect paths, cross two paths into a grid
 * of stored vertices, and recurse over that grid's cells to build nested frames.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.math.geometric.GeoIntPoint
import ai.torrovo.pulsar.common.math.geometric.component1
import ai.torrovo.pulsar.common.math.geometric.component2
import ai.torrovo.pulsar.common.math.geometric.component3
import ai.torrovo.pulsar.common.math.geometric.component4
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.width

import com.google.common.collect.HashMultiset

import java.awt.Rectangle

import org.jgrapht.graph.SimpleDirectedWeightedGraph
import org.jsoup.nodes.Node

class DirectedGeometricGraph(vararg edges: Pair<NodeVertex, NodeVertex>)
    : SimpleDirectedWeightedGraph<NodeVertex, NodeEdge>(NodeEdge::class.java) {

    /**
     * Maps each (x, y) to the single vertex at that point. mutableMapOf keeps insertion order, and
     * source and sink rely on that order.
     */
    private val screenCoordinates: MutableMap<GeoIntPoint, NodeVertex> = mutableMapOf()

    init {
        edges.forEach {
            // addVertex indexes the vertices by their points, and it must run before addEdge
            addVertex(it.first); addVertex(it.second)
            addEdge(it.first, it.second)
        }
    }

    /**
     * Rejects a vertex whose point is already indexed, even when it is a different object. Callers
     * must then fetch the stored vertex with findBy, as addGrid and merge do.
     */
    override fun addVertex(v: NodeVertex): Boolean {
        if (findBy(v.data.x, v.data.y) != null) return false

        val b = super.addVertex(v)
        if (b) screenCoordinates[GeoIntPoint(v.data.x, v.data.y)] = v
        return b
    }

    /**
     * Returns false when nothing is indexed at the vertex's point. Otherwise it drops the index
     * entry before the superclass removes the vertex and the edges that touch it.
     */
    override fun removeVertex(v: NodeVertex): Boolean {
        if (findBy(v.data.x, v.data.y) == null) return false

        screenCoordinates.remove(GeoIntPoint(v.data.x, v.data.y))
        return super.removeVertex(v)
    }

    fun addGrid(v1: NodeVertex, v2: NodeVertex, v3: NodeVertex, v4: NodeVertex) {
        // When a corner's point is taken, addVertex returns false and findBy yields the vertex
        // already there, so rectangles that share a corner share one vertex. Edges are then drawn
        // between the stored vertices, and the simple graph does not add an edge that already
        // exists.
        val (u1, u2, u3, u4) = listOf(v1, v2, v3, v4).map { addVertex(it); findBy(it.data.x, it.data.y)!! }
        addEdge(u1, u2); addEdge(u1, u3)
        addEdge(u2, u4); addEdge(u3, u4)
    }

    fun addGrid(grid: UnitGrid) {
        addGrid(grid.v1, grid.v2, grid.v3, grid.v4)
    }

    fun addGrid(grid: DiagonalOrientedGrid) {
        // Treats each pair of neighbouring rows and columns as one four-corner cell. An m by n
        // grid gives (m-1)*(n-1) cells, and none when either side is below 2.
        repeat(grid.m - 1) { i ->
            repeat(grid.n - 1) { j ->
                addGrid(grid[i][j], grid[i][j + 1], grid[i + 1][j], grid[i + 1][j + 1])
            }
        }
    }

    fun addRectangle(node: Node) {
        val (x, y, w, h) = node.rectangle
        addRectangle0(x, y, w, h, node)
    }

    fun addRectangleIf(node: Node, filter: (Node) -> Boolean) {
        if (filter(node)) {
            val (x, y, w, h) = node.rectangle
            addRectangle0(x, y, w, h, node)
        }
    }

    fun addRectangle(rect: Rectangle) {
        addRectangle(rect.x, rect.y, rect.width, rect.height)
    }

    fun addRectangle(x: Int, y: Int, width: Int, height: Int) {
        addRectangle0(x, y, width, height)
    }

    /**
     * Only the top-left vertex carries the DOM node and the size. The other three corners are
     * plain points derived from it.
     */
    private fun addRectangle0(x: Int, y: Int, width: Int, height: Int, node: Node? = null) {
        if (width <= 0 || height <= 0) return

        // vertex layout:
        // v1 ---> v2
        // |       |
        // v       v
        // v3 ---> v4

        val data = if (node != null) VertexData(node) else VertexData(x, y, width, height)
        // A stored vertex at the top-left point whose data equals the new data means this
        // rectangle is already present, so nothing is added.
        val vertex = findBy(data.x, data.y)
        if (vertex?.data == data) {
            return
        }

        val v1 = vertex ?: NodeVertex(data)

        // Nothing is added when neither the vertex at this point nor the new data has a node.
        if (!v1.hasNode() && !data.hasNode()) {
            return
        }

        require(v1.data.location == data.location)

        if (!v1.hasNode() && data.hasNode()) {
            // v1 exists with no node, node is not nil
            require(node == data.node)
            // The vertex keeps its identity but takes the node's width and height, so the corners
            // below are placed from the node's size.
            v1.data.node = data.node!!
            v1.data.width = data.node!!.width
            v1.data.height = data.node!!.height
        }

        require(v1.hasNode())

        // add the new node
        if (node != null) v1.data.nodes.add(node)

        // Corners use v1's x2 and y2 after any size update above, and they start without nodes.
        // addGrid swaps them for any vertices already stored at those points.
        val v2 = NodeVertex(VertexData(v1.data.x2, v1.data.y))
        val v3 = NodeVertex(VertexData(v1.data.x, v1.data.y2))
        val v4 = NodeVertex(VertexData(v1.data.x2, v1.data.y2))

        require(v2.isNotNil)
        require(v3.isNotNil)
        require(v4.isNotNil)
        require(!v2.hasNode())
        require(!v3.hasNode())
        require(!v4.hasNode())

        addGrid(v1, v2, v3, v4)
    }

    /**
     * True when there are no vertices. isEmpty checks only edges, so a graph holding only lone
     * vertices is empty but not null.
     */
    val isNull get() = super.vertexSet().isEmpty()

    val isEmpty get() = super.edgeSet().isEmpty()

    fun findBy(x: Int, y: Int) = screenCoordinates[GeoIntPoint(x, y)]

    fun findBy(position: GeoIntPoint) = screenCoordinates[position]

    // todo : the source is not always the node in left-top corner
    val source get() = if (screenCoordinates.isEmpty()) null else screenCoordinates[screenCoordinates.keys.first()]

    /**
     * This is the last point inserted into the index, as source is the first. A vertex that is
     * removed and then re-added moves its point to the end.
     */
    val sink get() = if (screenCoordinates.isEmpty()) null else screenCoordinates[screenCoordinates.keys.last()]

    /**
     * HORIZONTAL and HORIZONTAL_FIRST give the same result, as do the two vertical values. A
     * horizontal step keeps x, so for addRectangle edges the horizontal source is the vertex above
     * the target.
     */
    fun getSource(target: NodeVertex, direction: PathDirection = PathDirection.HORIZONTAL) = when(direction) {
        PathDirection.HORIZONTAL -> getHorizontalSource(target)
        PathDirection.HORIZONTAL_FIRST -> getHorizontalSource(target)
        PathDirection.VERTICAL -> getVerticalSource(target)
        PathDirection.VERTICAL_FIRST -> getVerticalSource(target)
    }

    /**
     * Takes the first incoming edge whose ends share x. When overlapping rectangles give several
     * such edges, the edge set's iteration order decides.
     */
    fun getHorizontalSource(target: NodeVertex)
            = incomingEdgesOf(target).firstOrNull { isHorizontalCollinear(getEdgeSource(it), getEdgeTarget(it)) }?.let { getEdgeSource(it) }

    fun getVerticalSource(target: NodeVertex)
            = incomingEdgesOf(target).firstOrNull { isVerticalCollinear(getEdgeSource(it), getEdgeTarget(it)) }?.let { getEdgeSource(it) }

    fun getTarget(source: NodeVertex, direction: PathDirection = PathDirection.HORIZONTAL) = when(direction) {
        PathDirection.HORIZONTAL -> getHorizontalTarget(source)
        PathDirection.HORIZONTAL_FIRST -> getHorizontalTarget(source)
        PathDirection.VERTICAL -> getVerticalTarget(source)
        PathDirection.VERTICAL_FIRST -> getVerticalTarget(source)
    }

    fun getHorizontalTarget(source: NodeVertex)
        = outgoingEdgesOf(source).firstOrNull { isHorizontalCollinear(getEdgeSource(it), getEdgeTarget(it)) }?.let { getEdgeTarget(it) }

    fun getVerticalTarget(source: NodeVertex)
            = outgoingEdgesOf(source).firstOrNull { isVerticalCollinear(getEdgeSource(it), getEdgeTarget(it)) }?.let { getEdgeTarget(it) }

    /**
     * Follows getTarget step by step and adds each vertex while it is no further right or down
     * than sink; source itself is left out. For example, from (0, 0) down through (0, 10), (0, 20)
     * and (0, 30), with sink at (50, 25), the result is [(0, 10), (0, 20)].
     */
    fun getLongestPath(source: NodeVertex, sink: NodeVertex, direction: PathDirection = PathDirection.HORIZONTAL): ArrayList<NodeVertex> {
        val path = ArrayList<NodeVertex>()

        var target = getTarget(source, direction)
        while (target != null && target.data.x <= sink.data.x && target.data.y <= sink.data.y) {
            path.add(target)
            target = getTarget(target, direction)
        }

        return path
    }

    fun getLongestHorizontalPath(source: NodeVertex, sink: NodeVertex): ArrayList<NodeVertex> {
        return getLongestPath(source, sink, PathDirection.HORIZONTAL)
    }

    fun getLongestVerticalPath(source: NodeVertex, sink: NodeVertex): ArrayList<NodeVertex> {
        return getLongestPath(source, sink, PathDirection.VERTICAL)
    }

    fun getGeneratedUnitGrid(v1: NodeVertex): UnitGrid? {
        return getMinimumGeneratedGrid(v1)
    }

    /**
     * Builds the single cell whose top-left is source from its two outgoing edges. It returns null
     * when there are fewer than two edges or no vertex sits at the opposite corner.
     */
    fun getMinimumGeneratedGrid(source: NodeVertex): UnitGrid? {
        val edges = outgoingEdgesOf(source)
        require(edges.size <= 2)

        if (edges.size < 2) return null

        val it = edges.iterator()
        var e1 = it.next()
        var e2 = it.next()

        // After the swap e1 is the edge for which isVertical is true (same y: v2 is right of v1),
        // unless both are false; v4 is then looked up at (v2.x, v3.y).
        if (!isVertical(e1)) {
            val tmp = e1
            e1 = e2
            e2 = tmp
        }

        val v1 = getEdgeSource(e1)
        val v2 = getEdgeTarget(e1)
        val v3 = getEdgeTarget(e2)
        val v4 = findBy(v2.data.x, v3.data.y)

        return if (v4 != null) UnitGrid(v1, v2, v3, v4) else null
    }

    /**
     * Rows come from the x values of the vertical path and columns from the y values of the
     * horizontal path, both without source. Each cell holds the vertex at that crossing, or Nil.
     */
    fun getMaximumGeneratedGrid(source: NodeVertex, sink: NodeVertex): DiagonalOrientedGrid {
        val vPath = getLongestVerticalPath(source, sink)
        val hPath = getLongestHorizontalPath(source, sink)

        val ms = vPath.size
        val ns = hPath.size

        val grid = Array(ms) { Array(ns) { NodeVertex.Nil } }

        val voidCols = HashMultiset.create<Int>()
        val voidRows = HashMultiset.create<Int>()
        for (i in vPath.indices) {
            for (j in hPath.indices) {
                // In this class a vertical path keeps y (it runs right) and a horizontal path keeps x
                // (it runs down), so x comes from vPath and y from hPath
                val vertex = findBy(vPath[i].data.x, hPath[j].data.y) ?: NodeVertex()
                // Each missing crossing counts once against its row and once against its column.
                if (vertex.isNil)
                    voidRows.add(i).also { voidCols.add(j) }
                else
                    grid[i][j] = vertex
            }
        }
        // Rows and columns with more than one missing crossing are dropped; those with a single
        // gap stay and keep Nil there. For example, gaps at (0,1), (0,2) and (2,1) in a 3 by 3
        // grid drop row 0 and column 1, leaving rows 1 and 2 by columns 0 and 2.
        val ignoredRows = voidRows.entrySet().filter { it.count > 1 }.map { it.element }.toSortedSet()
        val ignoredCols = voidCols.entrySet().filter { it.count > 1 }.map { it.element }.toSortedSet()
        val ms2 = ms - ignoredRows.size
        val ns2 = ns - ignoredCols.size

        // An empty grid comes back when every row or every column was dropped, which includes the
        // case where either path was empty.
        if (ms2 == 0 || ns2 == 0) return DiagonalOrientedGrid()

        val restGrid = Array(ms2) { Array(ns2) { NodeVertex.Nil } }
        var row = 0
        var col = 0
        // Copies the kept cells in their order, packing them into restGrid. row and col count only
        // the kept indices.
        for (i in 0 until ms) {
            if (i !in ignoredRows) {
                require(row < ms2 ) { "row: $row, i: $i, ms: $ms, ms2: $ms2" }
                col = 0
                for (j in 0 until ns) {
                    if (j !in ignoredCols) {
                        require(col < ns2 ) { "j: $j, ns: $ns, col: $col, ns2: $ns2" }
                        restGrid[row][col++] = grid[i][j]
                    }
                }
                ++row
            }
        }

        return DiagonalOrientedGrid(restGrid)
    }

    /**
     * Follows this class's own naming: an edge is vertical when both ends share y, which for
     * addRectangle edges means it points right. isHorizontal is the reverse.
     */
    fun isVertical(edge: NodeEdge): Boolean {
        val v1 = getEdgeSource(edge)
        val v2 = getEdgeTarget(edge)
        return v1.data.y == v2.data.y
    }

    fun isHorizontal(edge: NodeEdge): Boolean {
        val v1 = getEdgeSource(edge)
        val v2 = getEdgeTarget(edge)
        return v1.data.x == v2.data.x
    }

    /**
     * Uses the first and last inserted points as corners. An empty graph gives an empty frame.
     */
    fun getFrame(): DiagonalOrientedFrame {
        val source = this.source ?: return DiagonalOrientedFrame()
        val sink = this.sink ?: return DiagonalOrientedFrame()
        return getFrameInternal(source, sink)
    }

    fun getFrame(source: NodeVertex, sink: NodeVertex): DiagonalOrientedFrame {
        return getFrameInternal(source, sink)
    }

    // recursively builds nested frames for every cell that is not a unit grid
    private fun getFrameInternal(
            source: NodeVertex,
            sink: NodeVertex,
            adherePoint: GeoIntPoint? = null,
            parent: DiagonalOrientedFrame? = null
    ): DiagonalOrientedFrame {

        val grid = getMaximumGeneratedGrid(source, sink)

        // A unit grid ends the recursion and is returned as a leaf frame with the given
        // adherePoint and parent.
        if (grid.isUnitGrid) {
            return DiagonalOrientedFrame(grid, adherePoint, parent)
        }

        val subFrame = DiagonalOrientedFrame(grid, adherePoint, parent)

        repeat(grid.m - 1) { i ->
            repeat(grid.n - 1) { j ->
                val v1 = grid[i][j]
                val v4 = grid[i + 1][j + 1]

                // The cell index (i, j) serves as both the child's adherePoint and its key in
                // children.
                val nestedFrame = getFrameInternal(v1, v4, GeoIntPoint(i, j), subFrame)
                if (!nestedFrame.isUnitGrid) {
                    subFrame.children[GeoIntPoint(i, j)] = nestedFrame
                }
            }
        }

        return subFrame
    }

    /**
     * Adds g's vertices, skipping points already held here. It then rebuilds each of g's edges
     * between this graph's vertices at the same points, and returns this graph.
     */
    fun merge(g: DirectedGeometricGraph): DirectedGeometricGraph {
        g.vertexSet().forEach { addVertex(it) }
        g.edgeSet().forEach {
            val v1 = g.getEdgeSource(it).let { v -> findBy(v.data.x, v.data.y)!! }
            val v2 = g.getEdgeTarget(it).let { v -> findBy(v.data.x, v.data.y)!! }

            addEdge(v1, v2)
        }
        return this
    }

    fun getEditDistance(other: DirectedGeometricGraph) {

    }

    /**
     * Prints the vertex and edge counts, for example G_4,4 for a graph holding one rectangle.
     */
    override fun toString(): String {
        return "G_${vertexSet().size},${edgeSet().size}"
    }

    companion object {
        /**
         * Two vertices count as collinear only when they differ. Horizontal means equal x, and
         * vertical means equal y.
         */
        val isHorizontalCollinear: (NodeVertex, NodeVertex) -> Boolean
            = { v1: NodeVertex, v2: NodeVertex -> v1 != v2 && v1.data.x == v2.data.x }

        val isVerticalCollinear: (NodeVertex, NodeVertex) -> Boolean
            = { v1: NodeVertex, v2: NodeVertex -> v1 != v2 && v1.data.y == v2.data.y }

        /**
         * One shared empty instance, so anything added to it is seen by every user of Null.
         */
        val Null = DirectedGeometricGraph()
    }
}
