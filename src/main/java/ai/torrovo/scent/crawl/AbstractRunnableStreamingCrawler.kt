/*
 * Hands the fetch phase of the crawl to a shared CrawlLoops, which is started instead of fetching
 * pages directly. The cache and URL pool are read through the factory on every access. Stopping
 * stops the loops first, then clears the started flag.
 */
package ai.torrovo.scent.crawl

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.common.collect.UrlPool
import ai.torrovo.pulsar.skeleton.crawl.CrawlLoops
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.common.ScentStatusTracker
import ai.torrovo.scent.skeleton.ScentSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope
import org.slf4j.LoggerFactory

abstract class AbstractRunnableStreamingCrawler(
    protected val session: ScentSession,
    protected val globalCacheFactory: GlobalCacheFactory,
    protected val crawlLoops: CrawlLoops,
    protected val statusTracker: ScentStatusTracker,
): AbstractRunnableCrawler() {
    private val logger = LoggerFactory.getLogger(AbstractRunnableStreamingCrawler::class.java)

    /**
     * No reference is cached, so this always reflects the factory's current globalCache.
     */
    val globalCache: GlobalCache get() = globalCacheFactory.globalCache
    val urlPool: UrlPool get() = globalCache.urlPool

    override suspend fun run(scope: CoroutineScope) {
        super.run(scope)
    }

    override fun fetch() {
        // GlobalScope's job is not a child of runBlocking, so this returns once the job is
        // launched, not when fetching ends.
        runBlocking {
            GlobalScope.launch {
                supervisorScope {
                    fetch(this)
                }
            }
        }
    }

    override suspend fun fetch(scope: CoroutineScope) {
        // If the application context is inactive, the crawl loops are never started.
        if (!AppContext.isActive) {
            return
        }

        crawlLoops.start()
    }

    override fun stop() {
        // Stopping delegates to the crawl loops, and clears the started flag so start() can relaunch.
        crawlLoops.stop()
        super.stop()
    }
}
