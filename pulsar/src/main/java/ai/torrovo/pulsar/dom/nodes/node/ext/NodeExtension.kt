package ai.torrovo.pulsar.dom.nodes.node.ext

import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.linear.RealVector
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * The data kept beside a node: its feature vector, named variables, the body of its document and
 * its text as it was when the features were calculated.
 * */
class NodeExtension(val node: Node) {
    /** Indexed by feature key; empty until the features are calculated */
    var features: RealVector = ArrayRealVector()
    val variables: MutableMap<String, Any?> = mutableMapOf()
    var ownerBody: Element? = null
    var immutableText: String = ""
}

private const val EXTENSION_KEY = "ai.torrovo.pulsar.extension@"

/**
 * The extension of this node. Stock jsoup nodes have no member for it, so it is kept in the
 * node's user data (hidden attributes which jsoup does not write out) and lives as long as the node.
 * A clone of a node shares the user data of the node, so the key is made per node and an extension
 * is taken only by the node it was made for.
 * */
val Node.extension: NodeExtension
    get() {
        val attributes = attributes()
        val key = EXTENSION_KEY + System.identityHashCode(this)
        return (attributes.userData(key) as? NodeExtension)?.takeIf { it.node === this }
            ?: synchronized(attributes) {
                (attributes.userData(key) as? NodeExtension)?.takeIf { it.node === this }
                    ?: NodeExtension(this).also { attributes.userData(key, it) }
            }
    }
