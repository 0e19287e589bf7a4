package ai.torrovo.pulsar.dom.nodes

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeTraversor

/**
 * Visits the nodes under this node in document order, this node too if [includeRoot].
 * */
fun Node.forEach(includeRoot: Boolean = false, action: (Node) -> Unit) {
    NodeTraversor.traverse({ node, _ -> if (includeRoot || node !== this) action(node) }, this)
}

/**
 * Visits the elements under this element in document order, this element too if [includeRoot].
 * */
fun Element.forEachElement(includeRoot: Boolean = false, action: (Element) -> Unit) {
    forEach(includeRoot) { if (it is Element) action(it) }
}

/**
 * Visits the nodes under this node, this node included, which match [predicate].
 * */
fun Node.forEachMatching(predicate: (Node) -> Boolean, action: (Node) -> Unit) {
    forEach(true) { if (predicate(it)) action(it) }
}

/**
 * Counts the nodes under this node, this node included, which match [predicate].
 * */
fun Node.count(predicate: (Node) -> Boolean): Int {
    var n = 0
    forEach(true) { if (predicate(it)) ++n }
    return n
}

/**
 * Visits the ancestors of this node, from the parent up.
 * */
fun Node.forEachAncestor(action: (Element) -> Unit) {
    var p = parent()
    while (p is Element) {
        action(p)
        p = p.parent()
    }
}

/**
 * The nearest ancestor matching [predicate]; the search ends, with null, at the first ancestor
 * matching [stop].
 * */
fun Node.findFirstAncestor(stop: (Element) -> Boolean, predicate: (Element) -> Boolean): Element? {
    var p = parent()
    while (p is Element) {
        if (stop(p)) {
            return null
        }
        if (predicate(p)) {
            return p
        }
        p = p.parent()
    }
    return null
}

fun Node.findFirstAncestor(predicate: (Element) -> Boolean): Element? = findFirstAncestor({ false }, predicate)
