/*
 * Turns a parsed page into a TextDocument. The best-scoring block becomes the article body and its
 * child texts are joined into lines. The title comes from h1 or the page title, and the times come
 * from meta or time tags.
 */
package ai.torrovo.scent.dm

import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.dom.FeaturedDocument
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Extracts the article of a page: the block whose paragraphs hold the most text that is not link text.
 * */
object TextDocuments {
    private val BLOCK_TAGS = setOf("article", "main", "section", "div", "td")

    fun extract(doc: FeaturedDocument): TextDocument {
        val document = doc.document
        val pageTitle = document.title()
        // Every block in the body is scored, nested ones included; if the best score is zero or
        // less there is no content, and text and HTML come out empty.
        val content = document.body()?.let { body ->
            body.getAllElements().filter { it.tagName() in BLOCK_TAGS }.maxByOrNull { score(it) }?.takeIf { score(it) > 0 }
        }
        // Without a non-blank h1, the page title is cut at ' - ' and then at ' | ', e.g. 'News
        // item - Site | Home' gives 'News item'.
        val contentTitle = document.selectFirst("h1")?.text()?.takeIf { it.isNotBlank() }
            ?: pageTitle.substringBefore(" - ").substringBefore(" | ").trim()
        val textContent = content?.let { paragraphs(it).joinToString("\n") } ?: ""

        return TextDocument(doc.baseURI, pageTitle, contentTitle, textContent, content?.outerHtml() ?: "",
            publishTime = metaTime(doc, "article:published_time") ?: document.selectFirst("time[datetime]")?.attr("datetime")?.let { parseTime(it) },
            modifiedTime = metaTime(doc, "article:modified_time"),
            pageCategory = document.selectFirst("meta[property=og:type]")?.attr("content") ?: ""
        )
    }

    /**
     * The text of the paragraphs directly under the block, less their link text.
     * */
    private fun score(block: Element): Int {
        // Only direct p children and direct text nodes count, so a wrapper whose text sits in
        // nested blocks scores low; link text inside each p is subtracted.
        return block.children().filter { it.tagName() == "p" }.sumOf { it.text().length - it.select("a").sumOf { a -> a.text().length } } +
                block.textNodes().sumOf { it.text().trim().length }
    }

    private fun paragraphs(block: Element): List<String> {
        return block.childNodes().mapNotNull { node ->
            when (node) {
                is TextNode -> node.text().trim()
                is Element -> node.text().trim()
                else -> null
            }
        }.filter { it.isNotEmpty() }
    }

    private fun metaTime(doc: FeaturedDocument, property: String): Instant? {
        return doc.document.selectFirst("meta[property=$property]")?.attr("content")?.let { parseTime(it) }
    }

    private fun parseTime(s: String): Instant? {
        // An offset date-time is tried first, then a plain instant; text that neither accepts
        // gives null.
        return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull() ?: runCatching { Instant.parse(s) }.getOrNull()
    }
}
