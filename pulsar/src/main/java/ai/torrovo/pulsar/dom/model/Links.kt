package ai.torrovo.pulsar.dom.model

import org.jsoup.nodes.Element

/**
 * A link which leads to no page: blank, a fragment, or a script, mail or phone link.
 * */
fun String.isPseudoLink(): Boolean {
    val s = trim().lowercase()
    return s.isEmpty() || s.startsWith("#") || s.startsWith("javascript:") || s.startsWith("mailto:") || s.startsWith("tel:")
}

/**
 * A detached copy of this anchor with its absolute url, its text and its images (with absolute
 * sources); with [keepMetadata] the other attributes of the anchor are kept too.
 * */
fun Element.createLink(keepMetadata: Boolean = false): Element {
    val link = Element("a").attr("href", absUrl("href").ifBlank { attr("href") })
    if (keepMetadata) {
        attributes().filter { it.key != "href" }.forEach { link.attr(it.key, it.value) }
    }
    getElementsByTag("img").forEach { img ->
        link.appendElement("img").attr("src", img.absUrl("src").ifBlank { img.attr("src") }).attr("alt", img.attr("alt"))
    }
    val text = text().trim()
    if (text.isNotEmpty()) {
        link.appendText(text)
    }
    return link
}
