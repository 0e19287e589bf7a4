package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.scent.dom.nodes.NodePath
import ai.torrovo.scent.dom.nodes.NodePathBuilder
import org.jsoup.nodes.Node

/**
 * The path from root to the target, built from its relative path and component path.
 * */
private object NodeExtPath: (Node)->NodePath {
    override fun invoke(it: Node): NodePath {
        // Inside let, it refers to the builder, not the node, so both paths come from the builder.
        NodePathBuilder(it).let { return NodePath(it.relativePath, it.componentPath) }
    }
}

fun Node.calculatePath() = NodeExtPath(this)
