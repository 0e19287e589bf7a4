package ai.torrovo.pulsar.skeleton.crawl.parse

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The root parse filters of a context, run on every page the context's sessions parse. A filter that throws does not
 * stop the others. Filtering does not re-enter on one thread: a page parsed while filters run on the same thread (e.g.
 * loaded again by a filter's own query) is not filtered.
 */
class ParseFilters : AutoCloseable {
    private val logger = getLogger(ParseFilters::class)
    private val filtering = ThreadLocal.withInitial { false }

    val parseFilters: MutableList<ParseFilter> = CopyOnWriteArrayList()

    fun addLast(filter: ParseFilter) {
        parseFilters.add(filter)
    }

    fun addAll(filters: Iterable<ParseFilter>) {
        filters.forEach { addLast(it) }
    }

    fun filter(page: WebPage, document: FeaturedDocument): ParseResult {
        val parseResult = ParseResult()
        if (filtering.get() || parseFilters.isEmpty()) {
            return parseResult
        }

        filtering.set(true)
        try {
            parseFilters.forEach { filter ->
                try {
                    filter.filter(page, document, parseResult)
                } catch (e: Exception) {
                    logger.warn("Parse filter {} failed on {} | {}", filter.id, page.url, e.toString())
                    parseResult.failures.add(e)
                }
            }
        } finally {
            filtering.set(false)
        }
        return parseResult
    }

    override fun close() {
        parseFilters.forEach { runCatching { it.close() }.onFailure { e -> logger.warn("Failed to close parse filter | {}", e.toString()) } }
        parseFilters.clear()
    }
}
