package ai.torrovo.scent.boot.autoconfigure.common

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.crawl.urls.ScrapeHyperlinkVS
import ai.torrovo.scent.executors.SinkCommitter
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.data.mongodb.core.MongoTemplate
import java.time.Duration

/**
 * Turns scrape tasks of one API [version] into hyperlinks that the crawl loop runs: the hyperlinks run their SQL in
 * a session of the active scent SQL context and post their result through the sink committer.
 */
abstract class ScrapeTaskHandler(
    val crawlLoop: ScentCrawlLoop,
    val globalCacheFactory: GlobalCacheFactory,
    val mongoTemplate: MongoTemplate,
    val version: String,
) {
    val metrics = Metrics(version)

    /** the session the hyperlinks run in, made on first use */
    val session: ScentSession by lazy { ScentSQLContexts.create().createSession() }

    val sinkCommitter = SinkCommitter()

    class Metrics(version: String) {
        private val registry = MetricsSystem.getDefaultMetricRegistry()

        val scrapes = registry.multiMetric(this, "$version.scrapes")
        val successScrapes = registry.multiMetric(this, "$version.successScrapes")
        val failedScrapes = registry.multiMetric(this, "$version.failedScrapes")
        val loadedScrapes = registry.multiMetric(this, "$version.loadedScrapes")
    }

    /** the priority named [priority] (e.g. "HIGHER2"), or [DEFAULT_TASK_PRIORITY] for an unknown name */
    fun parsePriority(priority: String): Priority13 {
        return Priority13.entries.firstOrNull { it.name.equals(priority.trim(), ignoreCase = true) } ?: DEFAULT_TASK_PRIORITY
    }

    /** puts the hyperlink, with [priority], into the url pool of the crawl loop; false if the pool refuses it */
    fun submitFetchUrl(priority: Int, hyperlink: UrlAware): Boolean {
        hyperlink.priority = priority
        return crawlLoop.globalCache.urlPool.add(hyperlink)
    }

    /** as [submitFetchUrl], but throws IllegalStateException if the pool refuses the hyperlink */
    fun submitFetchUrlOrThrow(priority: Int, hyperlink: UrlAware) {
        check(submitFetchUrl(priority, hyperlink)) { "The url pool refuses ${hyperlink.url}" }
    }

    /** the hyperlink of the task, or null if the task is bad */
    abstract fun createHyperlinkOrNull(task: ScrapeTask): ScrapeHyperlinkVS?

    /** the hyperlink of the task; throws IllegalArgumentException if the task is bad */
    abstract fun createHyperlink(task: ScrapeTask): ScrapeHyperlinkVS

    companion object {
        val DEFAULT_TASK_PRIORITY = Priority13.HIGHER2
        /** how long a scrape response is kept for the status queries */
        val responseCacheTTL: Duration = Duration.ofMinutes(10)
    }
}
