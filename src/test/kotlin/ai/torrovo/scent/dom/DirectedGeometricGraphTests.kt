package ai.torrovo.scent.dom

import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.scent.dom.nodes.DiagonalOrientedGrid
import ai.torrovo.scent.dom.nodes.DirectedGeometricGraph
import ai.torrovo.scent.dom.nodes.NodeVertex
import ai.torrovo.scent.dom.nodes.VertexData
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * Four boxes in two rows and two columns make a graph of 3 x 3 corners; the cells, paths and grids
 * found from its top-left corner follow the layout.
 * */
class DirectedGeometricGraphTests {
    private val html = """<html><body vi="0 0 200 100">""" +
            """<div vi="0 0 100 50">a</div><div vi="100 0 100 50">b</div>""" +
            """<div vi="0 50 100 50">c</div><div vi="100 50 100 50">d</div></body></html>"""

    private fun NodeVertex.point() = data.x to data.y

    @Test
    fun testGridOfFourBoxes() {
        val doc = Documents.parse(html, "http://127.0.0.1/grid")
        val graph = DirectedGeometricGraph()
        doc.select("div").forEach { graph.addRectangle(it) }

        // shared corners and edges are added once
        assertEquals(9, graph.vertexSet().size)
        assertEquals(12, graph.edgeSet().size)

        val source = graph.source!!
        val sink = graph.sink!!
        assertEquals(0 to 0, source.point())
        assertEquals(200 to 100, sink.point())

        // the cell at the source: v2 to the right, v3 below, v4 across
        val cell = graph.getMinimumGeneratedGrid(source)!!
        assertEquals(listOf(100 to 0, 0 to 50, 100 to 50), listOf(cell.v2, cell.v3, cell.v4).map { it.point() })

        // in the graph's terms a horizontal path keeps x (runs down), a vertical one keeps y (runs right)
        assertEquals(listOf(0 to 50, 0 to 100), graph.getLongestHorizontalPath(source, sink).map { it.point() })
        assertEquals(listOf(100 to 0, 200 to 0), graph.getLongestVerticalPath(source, sink).map { it.point() })

        // grid[i][j] takes x from the vertical path and y from the horizontal one
        val grid = graph.getMaximumGeneratedGrid(source, sink)
        assertEquals(100 to 100, grid[0][1].point())
        assertEquals(200 to 50, grid[1][0].point())
    }

    @Test
    fun testAddGridOfTwoCells() {
        val corners = Array(2) { i -> Array(3) { j -> NodeVertex(VertexData(100 * j, 50 * i)) } }
        val graph = DirectedGeometricGraph().apply { addGrid(DiagonalOrientedGrid(corners)) }

        // two cells side by side share their middle edge
        assertEquals(6, graph.vertexSet().size)
        assertEquals(7, graph.edgeSet().size)
    }

    @Test
    fun testMergeRowsSharingCorners() {
        val doc = Documents.parse(html, "http://127.0.0.1/grid")
        val (top, bottom) = listOf(0, 2).map { k ->
            DirectedGeometricGraph().apply { doc.select("div").drop(k).take(2).forEach { addRectangle(it) } }
        }

        // the corners on the middle line are taken from the top row
        val graph = top.merge(bottom)
        assertEquals(9, graph.vertexSet().size)
        assertEquals(12, graph.edgeSet().size)
    }
}
