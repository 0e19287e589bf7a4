/*
 * Turns v1 scrape tasks into hyperlinks for the crawl loop and tallies their outcomes.
 * createHyperlink records a scrape, stamps the instance partition and picks a hyperlink kind from
 * the task's SQL. createHyperlinkOrNull wraps it so that any failure yields null with status 400.
 * Each hyperlink gets update as its callback, which counts success or failure once the sync status
 * is 201.
 */
package ai.torrovo.scent.boot.autoconfigure.component

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.boot.autoconfigure.common.ScrapeTaskHandler
import ai.torrovo.scent.common.ClusterTools
import ai.torrovo.scent.crawl.sql.ScrapeAPIUtils
import ai.torrovo.scent.crawl.urls.DegenerateScrapeHyperlink
import ai.torrovo.scent.crawl.urls.ScrapeHyperlinkVS
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import org.springframework.data.mongodb.core.MongoTemplate

open class ScrapeTaskV1Handler(
    globalCacheFactory: GlobalCacheFactory,
    crawlLoop: ScentCrawlLoop,
    mongoTemplate: MongoTemplate
): ScrapeTaskHandler(crawlLoop, globalCacheFactory, mongoTemplate, "v1") {
    private val logger = getLogger(ScrapeTaskV1Handler::class)

    override fun createHyperlinkOrNull(task: ScrapeTask): ScrapeHyperlinkVS? {
        return try {
            createHyperlink(task)
        } catch (e: Exception) {
            // Any exception, not only the declared IllegalArgumentException, marks the task as a
            // bad request and suppresses the hyperlink.
            task.statusCode = 400
            return null
        }
    }

    @Throws(IllegalArgumentException::class)
    override fun createHyperlink(task: ScrapeTask): ScrapeHyperlinkVS {
        // The scrape meter is marked before validation, so a task later rejected for missing SQL
        // is still counted.
        metrics.scrapes.mark()
        task.crawler = ClusterTools.getInstancePartition()

        // A null SQL throws IllegalArgumentException here, and the message then shows null between
        // the markers.
        val rawSql = requireNotNull(task.sql) { "SQL is required >>>\n${task.sql}\n<<<" }
        val hyperlink = when {
            // SQL recognized as a scrape UDF gets a real fetch URL; any other SQL gets a
            // degenerate hyperlink whose URL is built from the task id.
            ScrapeAPIUtils.isScrapeUDF(rawSql) -> createHyperlinkWithSQLNormalized(task)
            else -> createDegenerateScrapeHyperlink(task)
        }

        return hyperlink
    }

    private fun createDegenerateScrapeHyperlink(task: ScrapeTask): ScrapeHyperlinkVS {
        return DegenerateScrapeHyperlink(
            degenerateUrl = "http://internal.pulsar.torrovo.ai/${task.id}",
            task = task,
            session = session,
            sinkCommitter = sinkCommitter,
            onSyncStatus = this::update,
            globalCacheFactory = globalCacheFactory
        )
    }

    @Throws(IllegalArgumentException::class)
    private fun createHyperlinkWithSQLNormalized(task: ScrapeTask): ScrapeHyperlinkVS {
        val rawSQL = task.sql
        val normXSQL = ScrapeAPIUtils.normalizeSQL(rawSQL)

        // The task's url is set to the normalized URL, while the hyperlink fetches the configured
        // URL, which may differ from it.
        task.url = normXSQL.url
        val fetchUrl = normXSQL.configuredUrl
        return ScrapeHyperlinkVS(
            fetchUrl = fetchUrl,
            task = task,
            session = session,
            sinkCommitter = sinkCommitter,
            taskUpdater = this::update,
            globalCacheFactory = globalCacheFactory
        )
    }

    open fun update(task: ScrapeTask) {
        // A task without an id fails here with IllegalArgumentException before any metric changes.
        require(task.id != null)

        // Outcomes are counted only when sync reports 201; a status of 200 then counts as a
        // success and any other code as a failure.
        if (task.syncStatusCode == 201) {
            if (task.statusCode == 200) {
                metrics.successScrapes.mark()
            } else {
                metrics.failedScrapes.mark()
            }
        }
    }
}
