/*
 * A base class for parse filters arranged as a tree. Each instance takes the next id from the
 * counter shared through ParseFilter. Running a filter calls doFilter first, and its children get
 * the same page, document and result only when doFilter returns true. Closing a filter closes its
 * children.
 */
package ai.torrovo.pulsar.skeleton.crawl.parse

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A parse filter that keeps its children and runs them after [doFilter].
 */
abstract class AbstractParseFilter : ParseFilter {
    override val id = ParseFilter.nextId()
    final override var parent: ParseFilter? = null
        private set
    override val children: MutableList<ParseFilter> = CopyOnWriteArrayList()

    override fun addLast(filter: ParseFilter) {
        // Only AbstractParseFilter children are linked back to this filter. Other implementations
        // are added without their parent being set here.
        if (filter is AbstractParseFilter) {
            filter.parent = this
        }
        children.add(filter)
    }

    override fun filter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult) {
        if (doFilter(page, document, parseResult)) {
            // Children run in the order they were added. If a child throws, the later siblings do
            // not run and the exception goes to the caller.
            children.forEach { it.filter(page, document, parseResult) }
        }
    }

    /** Returns whether the children run on this page. */
    protected abstract fun doFilter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult): Boolean

    override fun close() {
        children.forEach { it.close() }
    }
}
