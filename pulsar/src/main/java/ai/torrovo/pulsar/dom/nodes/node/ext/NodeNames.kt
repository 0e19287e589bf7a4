package ai.torrovo.pulsar.dom.nodes.node.ext

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * The tag with the id and the classes, e.g. `div#main.item.hot`; a text node is `#text`.
 * */
val Node.name: String
    get() = when (this) {
        is Document -> "#document"
        is Element -> buildString {
            append(tagName())
            if (id().isNotBlank()) append('#').append(id())
            classNames().filter { it.isNotBlank() }.forEach { append('.').append(it) }
        }
        else -> nodeName()
    }

/**
 * The name with the classes sorted, so elements styled the same way have the same canonical name.
 * */
val Node.canonicalName: String
    get() = when (this) {
        is Document -> "#document"
        is Element -> buildString {
            append(tagName())
            if (id().isNotBlank()) append('#').append(id())
            classNames().filter { it.isNotBlank() }.sorted().forEach { append('.').append(it) }
        }
        else -> nodeName()
    }

/**
 * The name and the sequence, unique within a document once the features are calculated.
 * */
val Node.uniqueName: String get() = "$name-$sequence"

/**
 * The document of this node; throws for a node which is not in a document.
 * */
val Node.ownerDocument: Document get() = requireNotNull(ownerDocument()) { "The node is not in a document: ${nodeName()}" }

val Node.parentElement: Element get() = requireNotNull(parent() as? Element) { "The node has no parent element: ${nodeName()}" }

/**
 * The element itself, or the parent of a non-element node.
 * */
val Node.bestElement: Element get() = this as? Element ?: parentElement

/**
 * The url of the document: the normalized URI if the document has one, else its base URI.
 * */
val Node.location: String get() = ownerDocument.normalizedURI ?: ownerDocument.baseUri()

/**
 * The normalized URI kept in `<link rel="normalizedURI" href="...">`, see FeaturedDocument.
 * */
val Document.normalizedURI: String? get() = selectFirst("link[rel=normalizedURI]")?.attr("href")?.takeIf { it.isNotBlank() }

/**
 * The element where the browser writes the page's meta information (e.g. the attribute `timestamp`).
 * */
val Document.pulsarMetaElement: Element? get() = getElementById("PulsarMetaInformation")

/**
 * The node's text with whitespace runs (no-break spaces included) made one space, trimmed.
 * */
val Node.cleanText: String
    get() = when (this) {
        is Element -> text()
        is TextNode -> text()
        else -> ""
    }.replace('\u00a0', ' ').replace(WHITESPACES, " ").trim()

private val WHITESPACES = Regex("\\s+")

val Node.slimHtml: String
    get() = when {
        isImage -> "<img src='${escapeHtml(attr("abs:src"))}' alt='${escapeHtml(attr("alt"))}' />"
        isAnchor -> "<a href='${escapeHtml(attr("abs:href"))}'>${escapeHtml(cleanText)}</a>"
        else -> "<span>${escapeHtml(cleanText)}</span>"
    }

/**
 * The text escaped for HTML content and single-quoted attribute values.
 * */
private fun escapeHtml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    .replace("\"", "&quot;").replace("'", "&#39;")
