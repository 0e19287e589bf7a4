package ai.torrovo.scent.crawl.urls

import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.common.sql.NormXSQL
import ai.torrovo.scent.executors.SinkCommitter
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.skeleton.ScentSession

/**
 * A scrape hyperlink with no page to load: its [degenerateUrl] only names the task. Its SQL is run as it is
 * (e.g. a query that loads pages itself), then the task is completed as a scrape without a page. The crawl loop
 * runs it instead of fetching its url.
 */
open class DegenerateScrapeHyperlink(
    degenerateUrl: String,
    task: ScrapeTask,
    session: ScentSession,
    sinkCommitter: SinkCommitter,
    onSyncStatus: (ScrapeTask) -> Unit,
    globalCacheFactory: GlobalCacheFactory
) : ScrapeHyperlinkVS(degenerateUrl, task, session, sinkCommitter, onSyncStatus, globalCacheFactory), Runnable {

    /** runs the task's SQL and completes the task */
    override fun run() {
        val sql = requireNotNull(task.sql) { "SQL is required" }
        executeXSQL(NormXSQL(sql, url, url))
        complete(null)
    }
}
