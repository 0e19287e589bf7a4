package ai.torrovo.pulsar.dom.select

import ai.torrovo.pulsar.dom.model.GeoAnchor
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.Elements

/**
 * Selects with a css query; a node which is not an element selects nothing.
 * */
fun Node.select2(cssQuery: String): Elements = (this as? Element)?.select(cssQuery) ?: Elements()

/**
 * Selects at most [limit] elements.
 * */
fun Node.select(cssQuery: String, limit: Int): List<Element> = select2(cssQuery).take(limit)

fun Element.selectFirstOrNull(cssQuery: String): Element? = selectFirst(cssQuery)

fun Document.selectFirstTextOrNull(cssQuery: String): String? = selectFirst(cssQuery)?.text()

/**
 * Whether any node of the document matches.
 * */
fun Document.any(predicate: (Node) -> Boolean): Boolean {
    var found = false
    forEach(true) { if (!found && predicate(it)) found = true }
    return found
}

/**
 * Appends " $selector" to a query which does not end with it, e.g. ".links" becomes ".links a".
 * */
fun String.appendSelectorIfMissing(selector: String): String {
    val s = trim()
    return if (s.endsWith(" $selector") || s == selector) s else "$s $selector"
}

/**
 * The links under this element with their absolute urls, texts, css paths and boxes.
 * */
fun Element.getAnchors(cssQuery: String): List<GeoAnchor> {
    return select(cssQuery).filter { it.hasAttr("href") }.map {
        GeoAnchor(it.absUrl("href").ifBlank { it.attr("href") }, it.cleanText, it.cssSelector(), it.left, it.top, it.width, it.height)
    }
}
