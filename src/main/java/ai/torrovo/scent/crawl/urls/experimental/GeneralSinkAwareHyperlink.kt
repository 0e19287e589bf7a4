/*
 * Runs a scrape task's SQL queries against a fetched page and posts the results to the task's
 * callback, exposing the work as a future. extract is the entry point: it checks the page, runs
 * each SQL task on a pooled H2 connection and gathers the copied rows into the task. It then
 * commits the response through the SinkCommitter and persists the task through taskUpdater. Status
 * codes on the task and on each SQL task carry the outcome between these steps. A one-count latch
 * and a cancel flag let get and cancel coordinate with extract.
 */
package ai.torrovo.scent.crawl.urls.experimental

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.pulsar.ql.h2.H2MemoryDb
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.common.url.CompletableListenableHyperlink
import ai.torrovo.scent.common.jackson.scentObjectMapper
import ai.torrovo.scent.crawl.urls.SinkAwareHyperlinkMetrics
import ai.torrovo.scent.entities.ScrapeResultSet
import ai.torrovo.scent.executors.SinkCommitter
import ai.torrovo.scent.executors.SinkResponse
import ai.torrovo.scent.persist.mongo.v2.XSqlTaskStatus

import com.fasterxml.jackson.core.JsonProcessingException
import com.google.gson.Gson

import java.sql.Connection
import java.sql.ResultSet
import java.util.ArrayList
import java.util.Queue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.apache.commons.lang3.StringUtils
import org.h2.jdbc.JdbcSQLException
import org.slf4j.LoggerFactory

/**
 * get always returns the response instance passed in here, whether extraction succeeded, failed or
 * was cancelled.
 */
open class GeneralSinkAwareHyperlink<Response>(
        url: String,
        val task: GeneralScrapeTask,
        val response: Response,
        private val connectionPool: Queue<Connection>,
        private val sinkCommitter: SinkCommitter,
        private val taskUpdater: (GeneralScrapeTask) -> Unit,
        private val globalCacheFactory: GlobalCacheFactory
) : CompletableListenableHyperlink<Response>(url) {
    private val logger = LoggerFactory.getLogger(GeneralSinkAwareHyperlink::class.java)
    protected val metrics = SinkAwareHyperlinkMetrics("experimental")

    protected val cancelledFlag = AtomicBoolean()
    /**
     * Reaching zero marks the link done; extra countDown calls from cancel and extract are
     * harmless because the count stops at zero.
     */
    protected val doneLatch = CountDownLatch(1)

    var authToken: String? = task.authToken
    var args: String? = "-cacheContent true -storeContent false -parse"

    override var eventHandlers: PageEventHandlers = GeneralSinkAwareLoadEventHandler(task, metrics)

    protected val globalCache: GlobalCache
        get() = globalCacheFactory.globalCache

    init {
        // Every constructed link is counted once in the links meter.
        metrics.links.mark()
    }

    protected fun getRandomConnection(): Connection {
        return H2MemoryDb().getRandomConnection()
    }

    override fun isCancelled(): Boolean {
        return cancelledFlag.get()
    }

    override fun isDone(): Boolean {
        return doneLatch.count == 0L
    }

    /**
     * Cancelling also opens the latch, so any caller blocked in get returns at once, and a later
     * extract sees the flag and skips all work.
     */
    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        cancelledFlag.set(true)
        doneLatch.countDown()
        return true
    }

    override fun get(): Response {
        doneLatch.await()
        return response
    }

    override fun get(timeout: Long, unit: TimeUnit): Response {
        doneLatch.await(timeout, unit)
        return response
    }

    /**
     * The latch is counted down on every path, so get never waits forever after extract has been
     * called. Exceptions from the work are logged, not rethrown.
     */
    protected open fun extract(url: UrlAware, page: WebPage) {
        if (cancelledFlag.get()) {
            doneLatch.countDown()
            return
        }

        try {
            doExtract(url, page)
        } catch (e: Exception) {
            warnInterruptible(this, e)
        } finally {
            // the extraction is done, no matter success or not
            doneLatch.countDown()
        }

        return
    }

    private fun doExtract(url: UrlAware, page: WebPage) {
        // checkWebPage throws only from its require checks, and such a page is logged without
        // being committed or persisted.
        val t1 = kotlin.runCatching { checkWebPage(url, page) }.exceptionOrNull()
        if (t1 == null) {
            // A failed or empty page keeps its 204 and runs no query.
            if (task.statusCode != 204) executeQuery(task)
            task.contentLength = page.contentLength.toInt()
            task.pageStatusCode = page.protocolStatus.minorCode

            // Commit runs before the update below, so a syncError set during a failed callback is
            // persisted with the task.
            commit(task, response)

            updateTask(task)
        } else {
            logger.warn("Web page check failure | {}", t1.brief())
        }
    }

    private fun checkWebPage(url: UrlAware, page: WebPage) {
        // An unsuccessful, empty or content-less page is not an error: it is marked 204 and still
        // goes on to commit and update.
        if (!page.protocolStatus.isSuccess || page.contentLength == 0L || page.content == null) {
            task.statusCode = 204
            return
        }

        require(page.isContentUpdated) { "require page.isContentUpdated to be true" }
        require(page.persistContent == null) { "page persistContent is not null" }
        require(page.tmpContent != null) { "cachedContent of page is null" }
        require(globalCache.pageCache.get(page.url) != null) { "Page is NOT cached" }
    }

    /**
     * Status goes to 102 while queries run and ends as 200 when none fail, 417 when all fail, else
     * 206. For example, 1 failure out of 3 SQL tasks gives 206. An empty task list gives 200,
     * because the 0 branch is checked first.
     */
    protected open fun executeQuery(task: GeneralScrapeTask) {
        var erroneousTasks = 0
        task.statusCode = 102
        task.sqlTasks.forEach { sqlTask ->
            val rs = executeQuery(sqlTask, task)

            // Any code other than 200 counts as a failure, including 400 for a syntax error.
            if (sqlTask.statusCode == 200) {
                rs?.let {
                    val entities = ResultSetUtils.getEntitiesFromResultSet(it)
                    (task.resultSets
                            ?: ArrayList<ScrapeResultSet>().also { list -> task.resultSets = list }).add(ScrapeResultSet(sqlTask.name, entities))
                }
            } else {
                erroneousTasks++
            }
        }

        task.statusCode = when (erroneousTasks) {
            0 -> 200
            task.sqlTasks.size -> 417
            else -> 206
        }
    }

    protected open fun commit(task: GeneralScrapeTask, response: Response) {
        try {
            if (task.callbackUrl != null) {
                executeCallback(task, response) { _, sinkResponse -> handleSyncResponse(task, sinkResponse) }
            }
        } catch (e: JsonProcessingException) {
            logger.warn("Failed serialize scrape response for <${task.uuid}>", e)
        } catch (e: Exception) {
            warnInterruptible(this, e, e.brief("Failed to commit response | ${task.uuid} - "))
        }
    }

    /**
     * Errors thrown outside the JDBC catch below, such as failing to get a statement, are caught
     * here and mark the SQL task 417.
     */
    protected open fun executeQuery(sqlTask: XSqlTaskStatus, task: GeneralScrapeTask): ResultSet? {
        var rs: ResultSet? = null
        try {
            rs = executeQuery(sqlTask)
        } catch (t: Throwable) {
            sqlTask.statusCode = 417
            warnInterruptible(this, t, "Failed to execute task #${task.uuid}\n{}", t.stringify())
        }

        return rs
    }

    protected fun executeQuery(sqlTask: XSqlTaskStatus): ResultSet? {
        var rs: ResultSet? = null

        // With an inactive application context no query runs and the SQL task's status code is
        // left as it was.
        if (!AppContext.isActive) {
            return rs
        }

        val poolConn = connectionPool.poll()
        // An empty pool falls back to a fresh connection, which the finally block then adds to the
        // pool.
        val connection = poolConn ?: getRandomConnection()

        try {
            rs = executeQueryWithConnection(sqlTask, connection)
        } finally {
            // give the connection back to the pool when the query is done
            connectionPool.offer(connection)
        }

        return rs
    }

    protected fun executeQueryWithConnection(sqlTask: XSqlTaskStatus, conn: Connection): ResultSet {
        val sql = sqlTask.sql
        var result: ResultSet? = null
        // A statement error of another JDBC type is not caught here and reaches the caller's
        // Throwable handler.
        conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)?.use { st ->
            try {
                st.executeQuery(sql)?.use { rs ->
                    result = ResultSetUtils.copyResultSet(rs)
                    sqlTask.statusCode = 200
                }
            } catch (e: JdbcSQLException) {
                // A syntax error is told apart only by the exception text, so it gets 400 while
                // any other H2 error gets 417.
                if (e.toString().contains("Syntax error in SQL statement")) {
                    sqlTask.statusCode = 400
                    logger.warn("Syntax error in SQL statement #{}\n{}", task.uuid, e.stringify())
                } else {
                    sqlTask.statusCode = 417
                    logger.warn("Failed to execute scrape task #{}\n{}", task.uuid, e.stringify())
                }
            }
        }

        // A failed query still yields an empty result set; callers must read the SQL task's status
        // code to tell failure from no rows.
        return result ?: ResultSets.newResultSet()
    }

    protected fun executeCallback(
            task: GeneralScrapeTask, response: Response,
            thenAction: (GeneralScrapeTask, SinkResponse) -> Unit
    ) {
        // Without a callback URL nothing is sent and no commit is counted.
        val callbackUrl = task.callbackUrl ?: return
        metrics.commits.mark()
        try {
            val mapper = scentObjectMapper()
            val responseBody = mapper.writeValueAsString(response)
            logger.info("Writing " + responseBody)

            // thenAction runs with the sink's reply only when the committer invokes this callback.
            sinkCommitter.commit(responseBody, callbackUrl) { thenAction(task, it) }
        } catch (e: Exception) {
            metrics.failedCommits.mark()
            // Only a failure that is thrown before or while handing the body to the committer is
            // recorded here.
            task.syncError = e.message
        }
    }

    protected fun handleSyncResponse(task: GeneralScrapeTask, response: SinkResponse) {
        metrics.syncResponses.mark()
        task.syncStatusCode = response.statusCode
        // A status code of 0 is not counted as a failed sync response.
        if (response.statusCode != 0 && response.statusCode != 200) {
            metrics.failedSyncResponses.mark()
        }
        // Headers are cut in the middle to at most 256 characters and the body to at most 1024, so
        // stored fields stay bounded.
        task.syncResponseHeaders = StringUtils.abbreviateMiddle(Gson().toJson(response.headers), "...", 256)
        task.syncResponseBody = StringUtils.abbreviateMiddle(response.body, "...", 1024)

        updateTask(task)
    }

    private fun updateTask(task: GeneralScrapeTask) {
        metrics.persists.mark()
        // Failures of the updater are logged and never propagated, so one task's persistence error
        // cannot break extraction or the callback path.
        val ex = kotlin.runCatching { taskUpdater(task) }.exceptionOrNull()
        ex?.let { warnInterruptible(this, ex, ex.brief("Failed to update task <${task.uuid}> - ")) }
    }
}
