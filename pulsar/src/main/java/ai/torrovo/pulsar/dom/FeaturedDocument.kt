package ai.torrovo.pulsar.dom

import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.dom.features.FeatureCalculatorFactory
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.normalizedURI
import ai.torrovo.pulsar.dom.select.select2
import ai.torrovo.pulsar.dom.select.selectFirstOrNull
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.Elements
import java.awt.Dimension

/**
 * A jsoup document whose nodes carry their features: made from a document, it calculates the
 * features of every node (the layout comes from the `vi` attributes the browser wrote).
 * */
open class FeaturedDocument(val document: Document) {
    init {
        FeatureCalculatorFactory.calculate(document)
    }

    val isNil get() = this === NIL

    val body: Element get() = document.body()

    val baseURI: String get() = document.baseUri()

    /**
     * The normalized URI kept in the head, see [Document.normalizedURI].
     * */
    val normalizedURI: String? get() = document.normalizedURI

    /**
     * The url of the page: the normalized URI, else the base URI.
     * */
    val location: String get() = normalizedURI ?: baseURI

    val title: String get() = document.title()

    val html: String get() = document.outerHtml()

    val outerHtml: String get() = html

    /** The html, indented (jsoup's default output) */
    val prettyHtml: String get() = html

    fun unbox(): Document = document

    fun select(cssQuery: String): Elements = document.select2(cssQuery)

    fun <O> select(cssQuery: String, transformer: (Element) -> O): List<O> = select(cssQuery).map(transformer)

    fun selectFirst(cssQuery: String): Element = requireNotNull(selectFirstOrNull(cssQuery)) { "No element matches $cssQuery" }

    fun selectFirstOrNull(cssQuery: String): Element? = document.selectFirstOrNull(cssQuery)

    /**
     * The links of the anchors matching [cssQuery] which have an absolute url, with their texts and
     * orders in the document, referred by this page.
     * */
    fun selectHyperlinks(cssQuery: String): List<Hyperlink> {
        return document.select(cssQuery).filter { it.hasAttr("href") }
            .mapNotNull { a -> a.absUrl("href").takeIf { it.isNotBlank() }?.let { Hyperlink(it, a.text().trim(), referrer = location, href = a.attr("href")) } }
            .mapIndexed { i, link -> link.also { it.order = i } }
    }

    /**
     * Visits each node of the document, the document node excluded.
     * */
    fun forEach(action: (Node) -> Unit) = document.forEach(false, action)

    /**
     * Makes the links and image sources absolute.
     * */
    fun absoluteLinks() {
        document.select("a[href]").forEach { it.attr("href", it.absUrl("href")) }
        document.select("img[src]").forEach { it.attr("src", it.absUrl("src")) }
    }

    fun removeScripts() {
        document.select("script, noscript").remove()
    }

    fun removeStyles() {
        document.select("style").remove()
        document.select("link[rel=stylesheet]").remove()
    }

    fun stripScripts() = removeScripts()

    fun stripStyles() = removeStyles()

    override fun equals(other: Any?) = other is FeaturedDocument && other.document === document

    override fun hashCode() = System.identityHashCode(document)

    override fun toString() = html

    companion object {
        val NIL = FeaturedDocument(Document.createShell(""))

        /**
         * The grid a page's components are aligned to.
         * */
        val primaryGridDimension = Dimension(10, 10)

        fun createShell(baseUri: String) = FeaturedDocument(Document.createShell(baseUri))
    }
}
