package ai.torrovo.pulsar.skeleton.crawl.parse

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage

/** A filter that does nothing but run its children. */
class EmptyParseFilter : AbstractParseFilter() {
    override fun doFilter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult) = true
}
