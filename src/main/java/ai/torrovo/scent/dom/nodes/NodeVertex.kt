package ai.torrovo.scent.dom.nodes

import org.jgrapht.graph.DefaultWeightedEdge

/**
 * A vertex of a [DirectedGeometricGraph]: a corner of a node's box. Vertices are equal only to
 * themselves, since their data changes while they are in a graph.
 * */
class NodeVertex(val data: VertexData) : Comparable<NodeVertex> {
    /** A nil vertex */
    constructor() : this(NIL_DATA)

    val isNil get() = data === NIL_DATA

    val isNotNil get() = !isNil

    fun hasNode() = data.hasNode()

    override fun compareTo(other: NodeVertex) = data.compareTo(other.data)

    override fun toString() = if (isNil) "nil" else data.toString()

    companion object {
        private val NIL_DATA = VertexData(0, 0, 0, 0)

        val Nil = NodeVertex()
    }
}

/**
 * An edge of a [DirectedGeometricGraph], going right or down.
 * */
class NodeEdge : DefaultWeightedEdge()
