package ai.torrovo.pulsar.skeleton.crawl.parse

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import java.util.concurrent.atomic.AtomicInteger

/**
 * A step run on a page after it is parsed. Filters form trees: a filter runs its children after itself.
 * Ids start at 1; a root filter's [parentId] is 0.
 */
interface ParseFilter : AutoCloseable {
    val id: Int
    val parent: ParseFilter?
    val parentId: Int get() = parent?.id ?: 0
    val children: List<ParseFilter>

    /** Adds [filter] as the last child of this filter. */
    fun addLast(filter: ParseFilter)

    /** Runs this filter and then its children on the parsed page. */
    fun filter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult)

    override fun close() {}

    companion object {
        private val idGen = AtomicInteger()

        fun nextId() = idGen.incrementAndGet()
    }
}
