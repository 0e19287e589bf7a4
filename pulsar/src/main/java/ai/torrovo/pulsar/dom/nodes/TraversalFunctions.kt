package ai.torrovo.pulsar.dom.nodes

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/*
 * The plain function forms of the traversal extensions, kept in their own file: on the JVM they
 * have the same signatures.
 * */

fun forEachElement(root: Element, includeRoot: Boolean = false, action: (Element) -> Unit) =
    root.forEachElement(includeRoot, action)

fun forEachMatching(root: Node, predicate: (Node) -> Boolean, action: (Node) -> Unit) =
    root.forEachMatching(predicate, action)

fun forEachAncestor(node: Node, action: (Element) -> Unit) = node.forEachAncestor(action)

fun findFirstAncestor(node: Node, stop: (Element) -> Boolean, predicate: (Element) -> Boolean) =
    node.findFirstAncestor(stop, predicate)
