package ai.torrovo.pulsar.skeleton.crawl.impl

import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.collect.UrlFeeder
import ai.torrovo.pulsar.common.collect.collector.PriorityDataCollector
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.pulsar.skeleton.context.PulsarContexts
import ai.torrovo.pulsar.skeleton.crawl.CrawlLoop
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.session.PulsarSession
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A crawl loop that takes urls from the url feeder as they come and loads them through a session of the active
 * pulsar context, one by one, in a thread of its own. The feeder reads the url pool of the context's global cache.
 * While the feeder is empty the loop waits `crawl.loop.idle.millis` (default 1000) and asks again.
 */
open class StreamingCrawlLoop(
    val unmodifiedConfig: ImmutableConfig,
    val name: String = "StreamingCrawlLoop",
) : CrawlLoop {
    private val logger = getLogger(this)
    private val idleMillis = unmodifiedConfig.getInt("crawl.loop.idle.millis", 1000).toLong()
    private val running = AtomicBoolean()
    private var thread: Thread? = null
    private val numLoaded = AtomicLong()
    private val numFailed = AtomicLong()

    val context: PulsarContext get() = PulsarContexts.create()

    val globalCache: GlobalCache get() = context.getBean(GlobalCacheFactory::class).globalCache

    val urlFeeder: UrlFeeder by lazy { UrlFeeder(globalCache.urlPool) }

    val collectors: List<PriorityDataCollector> get() = urlFeeder.collectors

    val isRunning get() = running.get()

    /** one line on the loop and its busy collectors */
    val abstract: String
        get() = "$display ${if (isRunning) "running" else "stopped"}, loaded: $numLoaded, failed: $numFailed | " +
                collectors.filter { it.size > 0 }.joinToString { "${it.name}(${it.size})" }

    override val display: String get() = name

    override fun start() {
        if (!running.compareAndSet(false, true)) return
        thread = Thread(::run, name).also { it.isDaemon = true; it.start() }
        logger.info("Crawl loop {} is started", name)
    }

    override fun stop() {
        if (!running.compareAndSet(true, false)) return
        thread?.interrupt()
        thread?.join(5_000)
        thread = null
        logger.info("Crawl loop {} is stopped | {}", name, abstract)
    }

    private fun run() {
        val session = context.createSession()
        try {
            while (running.get() && context.isActive) {
                val urls = urlFeeder.iterator()
                if (!urls.hasNext()) {
                    if (!sleep()) break
                    continue
                }
                while (running.get() && urls.hasNext()) {
                    load(urls.next(), session)
                }
            }
        } finally {
            session.close()
        }
    }

    /**
     * loads [url] unless its deadline has passed, or runs it if it is a work item rather than a page (a
     * [Runnable]); a failure is logged and the loop goes on
     */
    protected open fun load(url: UrlAware, session: PulsarSession) {
        if (Instant.now() > url.deadline) {
            logger.info("Dropped dead url {}", url.url)
            return
        }
        try {
            if (url is Runnable) url.run() else session.load(url)
            numLoaded.incrementAndGet()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            numFailed.incrementAndGet()
            warnInterruptible(this, e, e.brief("Failed to load ${url.url} - "))
        }
    }

    private fun sleep(): Boolean {
        return try {
            Thread.sleep(idleMillis)
            true
        } catch (e: InterruptedException) {
            false
        }
    }

    override fun toString() = abstract
}
