package ai.torrovo.pulsar.dom.select

import ai.torrovo.pulsar.dom.features.FeatureFormatter
import ai.torrovo.pulsar.dom.features.NodeFeature
import ai.torrovo.pulsar.dom.model.GeoAnchor
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.getFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.Elements

/**
 * Selects with a css query; a node which is not an element selects nothing. A query may end with
 * `:expr(name op number && ...)`, e.g. `*:expr(width>200 && img>0)`: the part before selects, and each term is
 * tested on the element's feature of that name, as [FeatureFormatter] shows it; op is one of == != >= <= > <.
 * */
fun Node.select2(cssQuery: String): Elements {
    val elements = (this as? Element)?.select(cssQuery.substringBefore(":expr(")) ?: return Elements()
    val terms = cssQuery.substringAfter(":expr(", "").substringBeforeLast(")").split("&&").filter { it.isNotBlank() }
    return Elements(elements.filter { ele -> terms.all { ele.testFeature(it) } })
}

private fun Element.testFeature(term: String): Boolean {
    val (name, op, number) = Regex("""\s*(\w+)\s*(==|!=|>=|<=|>|<)\s*(\S+)\s*""").matchEntire(term)!!.destructured
    val key = NodeFeature.getKey(name)
    val c = FeatureFormatter.formatValue(key, getFeature(key)).toDouble().compareTo(number.toDouble())
    return when (op) { "==" -> c == 0; "!=" -> c != 0; ">=" -> c >= 0; "<=" -> c <= 0; ">" -> c > 0; else -> c < 0 }
}

/**
 * Selects at most [limit] elements.
 * */
fun Node.select(cssQuery: String, limit: Int): List<Element> = select2(cssQuery).take(limit)

fun Element.selectFirstOrNull(cssQuery: String): Element? = select2(cssQuery).firstOrNull()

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
 * Appends " $selector" to a query whose last step does not select it, e.g. ".links" becomes ".links a", while
 * "a.name" and "#grid a[href*=/item/]" are kept.
 * */
fun String.appendSelectorIfMissing(selector: String): String {
    val s = trim()
    val last = s.split(' ', '>').last()
    return if (last == selector || last.startsWith(selector) && last[selector.length] in ".#[:") s else "$s $selector"
}

/**
 * The links under this element with their absolute urls, texts, css paths and boxes.
 * */
fun Element.getAnchors(cssQuery: String): List<GeoAnchor> {
    return select(cssQuery).filter { it.hasAttr("href") }.map {
        GeoAnchor(it.absUrl("href").ifBlank { it.attr("href") }, it.cleanText, it.cssSelector(), it.left, it.top, it.width, it.height)
    }
}
