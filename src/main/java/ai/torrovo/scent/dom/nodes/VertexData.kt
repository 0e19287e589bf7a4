package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.nodes.node.ext.uniqueName
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y

import java.awt.Rectangle

import org.jsoup.nodes.Node

/**
 * Extends Rectangle, so the coordinates and size are public Rectangle fields; by default a vertex
 * is a 1x1 box at the origin with no node.
 */
class VertexData(
    x: Int = 0, y: Int = 0, width: Int = 1, height: Int = 1
): Rectangle(x, y, width, height), Comparable<VertexData> {
    /**
     * Takes its box from the node's layout extensions before it stores the node, so the geometry
     * and the node always match.
     */
    constructor(node: Node) : this(node.x, node.y, node.width, node.height) {
        this.node = node
    }

    var node: Node? = null
    val name: String get() = node?.name ?: "nil"
    /**
     * The right edge is exclusive: x=10 with width=5 gives 15.
     */
    val x2: Int get() = x + width
    val y2: Int get() = y + height
    val nodes: MutableSet<Node> = mutableSetOf()
    fun hasNode() = node != null

    /**
     * Orders by row and then by column, so (y=5, x=30) sorts before (y=10, x=0).
     */
    override fun compareTo(other: VertexData): Int {
        val r = y - other.y
        return if (r == 0) x - other.x else r
    }

    /**
     * Hashes only the geometry and leaves out the node; vertices that are equal always share their
     * geometry, so equal vertices get equal hashes.
     */
    override fun hashCode(): Int {
        var c = 31 * y + x
        c = 31 * c + width
        c = 31 * c + height
        return c
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        if (other !is VertexData) {
            return false
        }
        // Vertices compare by node and by geometry
        if (node != other.node) return false
        return x == other.x &&y == other.y && width == other.width && height == other.height
    }

    /**
     * Prints "nil[0,0,1,1]" for a default vertex with no node.
     */
    override fun toString(): String {
        return "${node?.uniqueName ?: "nil"}[$x,$y,$width,$height]"
    }
}
