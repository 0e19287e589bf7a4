package ai.torrovo.scent.dom.nodes

import org.jsoup.nodes.Element
import java.net.URL

/**
 * A link of a navigation component. Anchors are equal when their hrefs are.
 * */
class NavigateAnchor(
    val anchor: Element,
    val component: NavigateComponent? = null,
    val ignoreQuery: Boolean = false
) {
    /** The absolute href, without the fragment, and without the query if [ignoreQuery] */
    val href: String = anchor.absUrl("href").ifBlank { anchor.attr("href") }
        .substringBefore('#')
        .let { if (ignoreQuery) it.substringBefore('?') else it }

    private val parsedUrl: URL? = try { URL(href) } catch (e: Exception) { null }

    /** An http(s) link with a host */
    val isValid: Boolean = parsedUrl != null && parsedUrl.protocol in listOf("http", "https") && parsedUrl.host.isNotEmpty()

    /** The url; throws for an invalid anchor */
    val url: URL get() = requireNotNull(parsedUrl) { "Invalid anchor $href" }

    override fun equals(other: Any?) = other is NavigateAnchor && href == other.href

    override fun hashCode() = href.hashCode()

    override fun toString() = href
}
