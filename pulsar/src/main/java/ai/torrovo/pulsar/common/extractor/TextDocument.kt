package ai.torrovo.pulsar.common.extractor

import java.time.Instant

/**
 * The article found in a web page: its titles, main text (plain and as HTML) and the times and
 * category the page tells.
 */
open class TextDocument(
    val baseUrl: String,
    val pageTitle: String,
    val contentTitle: String,
    val textContent: String,
    val htmlContent: String,
    var publishTime: Instant? = null,
    var modifiedTime: Instant? = null,
    var pageCategory: String = "",
) {
    override fun toString() = "$contentTitle\n$textContent"
}
