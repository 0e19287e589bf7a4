/*
 * Resolves a NodePath to one jsoup node. If the path has a component path, that path is resolved
 * first and the full path is then searched beneath the node it finds. Otherwise the element path
 * is selected directly from the receiver. A non-negative text node index returns that text child
 * of the matched element instead of the element.
 */
package ai.torrovo.scent.dom.select

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.select.select
import ai.torrovo.scent.dom.nodes.NodePath
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

fun Node.selectFirstOrNull(path: NodePath): Node? {
    val elements = select(path.elementPath, 1)
    if (elements.isEmpty()) {
        return null
    }

    val textNodeIndex = path.textNodeIndex
    if (textNodeIndex >= 0) {
        elements.forEach { ele ->
            var textNodeCount = 0
            ele.childNodes().forEach { node ->
                if (node is TextNode && textNodeCount++ == textNodeIndex) {
                    return node
                }
            }
        }
        // The index was requested but no matched element has that many text children, so the
        // result is null rather than the element.
        return null
    }

    return elements.firstOrNull()
}

fun Document.selectFirstOrNull(path: NodePath): Node? {
    val componentPath = path.componentPath ?: return selectFirstOrNullAsNode(path)

    val node = selectFirstOrNullAsNode(componentPath)

    return node?.selectFirstOrNull(path)
}

fun FeaturedDocument.selectFirstOrNull(path: NodePath): Node? {
    val componentPath = path.componentPath ?: return document.selectFirstOrNull(path)

    val node = document.selectFirstOrNull(componentPath)

    return node?.selectFirstOrNull(path)
}

/**
 * Calls the [Node] overload, so a [Document] receiver does not dispatch back to its own overload.
 * */
private fun Node.selectFirstOrNullAsNode(path: NodePath): Node? {
    return selectFirstOrNull(path)
}
