/*
 * Implements a session mostly by delegating to the context. Every load overload normalizes its url
 * and then funnels into load(NormURL). parse adds a per-session LRU document cache, keyed by url
 * and checked against the page's fetch time. It runs the context's ParseFilters on each newly
 * parsed document that is not nil. close clears the cache and unregisters the session from the
 * context.
 */
package ai.torrovo.pulsar.skeleton.session

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.pulsar.skeleton.crawl.common.InternalURLUtil
import ai.torrovo.pulsar.skeleton.crawl.common.url.ListenableHyperlink
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseFilters
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A session over a [context]. Documents parsed from a page are kept (up to `session.document.cache.size`)
 * and given again while the page was not fetched again.
 */
abstract class AbstractPulsarSession(
    override val context: PulsarContext,
    override val sessionConfig: VolatileConfig,
    override val id: Int
) : PulsarSession {
    private val closed = AtomicBoolean()
    private val documentCacheSize = sessionConfig.getInt("session.document.cache.size", 100)
    /**
     * The third constructor argument, true, makes the map access-ordered, so reads also reorder
     * it; this is why it is wrapped as synchronized. After each put, the least recently used entry
     * is dropped once the size exceeds documentCacheSize. For example, with 100 entries, adding a
     * 101st url evicts the entry least recently read or written.
     */
    private val documentCache: MutableMap<String, Pair<Long, FeaturedDocument>> =
        Collections.synchronizedMap(object : LinkedHashMap<String, Pair<Long, FeaturedDocument>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, FeaturedDocument>>) =
                size > documentCacheSize
        })

    open val isActive get() = !closed.get() && context.isActive

    override val unmodifiedConfig: ImmutableConfig get() = context.unmodifiedConfig

    override fun normalize(url: String, options: LoadOptions, toItemOption: Boolean) =
        context.normalize(url, options, toItemOption)

    override fun load(url: String) = load(url, "")

    override fun load(url: String, args: String) = load(url, LoadOptions.parse(args, sessionConfig))

    override fun load(url: String, options: LoadOptions) = load(normalize(url, options))

    /** a listenable hyperlink is loaded with its own event handlers */
    override fun load(url: UrlAware): WebPage {
        // Null args count as empty. A ListenableHyperlink's own event handlers replace the parsed
        // rawEvent.
        val options = LoadOptions.parse(url.args ?: "", sessionConfig)
        if (url is ListenableHyperlink) {
            options.rawEvent = url.eventHandlers
        }
        return load(normalize(url.url, options))
    }

    override fun load(normUrl: NormURL): WebPage = context.load(normUrl)

    override suspend fun loadDeferred(url: String, options: LoadOptions) = context.loadDeferred(normalize(url, options))

    override fun loadAll(urls: Iterable<String>, options: LoadOptions) = loadAll(urls.map { normalize(it, options) })

    override fun loadAll(normUrls: List<NormURL>) = normUrls.map { load(it) }

    override fun getOrNull(url: String) = context.getOrNull(url)

    override fun parse(page: WebPage) = parse(page, false)

    override fun parse(page: WebPage, noCache: Boolean): FeaturedDocument {
        val fetchTime = page.fetchTime.toEpochMilli()
        if (!noCache) {
            // A cached document is reused only if its stored epoch-millis fetch time equals the
            // page's current one, so a refetched page misses the cache. With noCache set, the
            // lookup is skipped but the new result is still stored.
            documentCache[page.url]?.takeIf { it.first == fetchTime }?.let { return it.second }
        }
        val document = context.parse(page)
        // A nil document removes any stale entry and skips the filters.
        if (document.isNil) {
            documentCache.remove(page.url)
        } else {
            // Filters run only on a cache miss and before the document is stored, so a cache hit
            // does not run them again.
            context.getBean(ParseFilters::class).filter(page, document)
            documentCache[page.url] = fetchTime to document
        }
        return document
    }

    override fun submit(url: UrlAware): PulsarSession {
        context.submit(url)
        return this
    }

    override fun persist(page: WebPage) = context.persist(page)

    override fun flush() = context.flush()

    override fun export(doc: FeaturedDocument): Path {
        val name = doc.baseURI.replace(Regex("[^\\w.-]+"), "_").take(120).ifBlank { "document" } + ".htm"
        return exportTo(doc.html, AppPaths.getTmp("export").resolve(name))
    }

    override fun export(doc: FeaturedDocument, ident: String): Path {
        val domain = InternalURLUtil.getDomainName(doc.baseURI) ?: "unknown"
        // The scheme is dropped, the name is capped at 150 characters, and the domain directory is
        // "unknown" when none is found.
        val name = doc.baseURI.substringAfter("://").replace(Regex("[^\\w.-]+"), "_").take(150)
        return exportTo(doc.html, AppPaths.DOC_EXPORT_DIR.resolve(domain).resolve("$ident$name.htm"))
    }

    override fun exportTo(page: WebPage, path: Path) = exportTo(page.contentAsString, path)

    private fun exportTo(html: String, path: Path): Path {
        // Missing directories are created first. writeString then replaces any existing file and
        // returns the path.
        Files.createDirectories(path.parent)
        return Files.writeString(path, html)
    }

    override fun close() {
        // Only the first close clears the cache and calls closeSession; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            documentCache.clear()
            context.closeSession(this)
        }
    }
}
