/*
 * Scrapes one URL as a completable hyperlink whose future yields a ScrapeResponseV2. extract
 * classifies the loaded page, and only for a usable page caches the page and document and runs
 * every SQL task of the scrape task over a pooled connection, collecting result sets into the
 * task. complete then sets page status fields and copies the task into the response. It posts the
 * response as JSON to the task's callback URL through the sink committer, persists the task
 * through taskUpdater, and completes the future. The task object is mutable state written by every
 * stage, so extract must run before complete for results to reach the response.
 */
package ai.torrovo.scent.crawl.urls

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.common.HtmlIntegrity
import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import ai.torrovo.pulsar.skeleton.common.message.PageLoadStatusFormatter
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.common.url.CompletableListenableHyperlink
import ai.torrovo.scent.common.jackson.scentObjectMapper
import ai.torrovo.scent.crawl.scrape.ScrapeExceptionHandler
import ai.torrovo.scent.crawl.serialize.ScrapeResponseV2
import ai.torrovo.scent.entities.ScrapeResultSet
import ai.torrovo.scent.executors.SinkCommitter
import ai.torrovo.scent.executors.SinkResponse
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import ai.torrovo.scent.persist.mongo.v2.XSqlTaskStatus
import ai.torrovo.scent.ql.h2.context.support.AbstractScentSQLContext
import ai.torrovo.scent.skeleton.ScentSession

import com.fasterxml.jackson.core.JsonProcessingException
import com.google.gson.Gson

import java.sql.Connection
import java.sql.ResultSet
import java.time.temporal.ChronoUnit

import org.apache.commons.lang3.StringUtils
import org.h2.jdbc.JdbcSQLException

open class ScrapeHyperlinkV2(
    val normUrl: NormURL,
    val task: ScrapeTaskStatusV2,
    val session: ScentSession,
    private val sinkCommitter: SinkCommitter,
    private val taskUpdater: (ScrapeTaskStatusV2) -> Unit,
    private val globalCacheFactory: GlobalCacheFactory,
) : CompletableListenableHyperlink<ScrapeResponseV2>(normUrl.spec) {

    private val logger = getLogger(ScrapeHyperlinkV2::class)

    protected val metrics = SinkAwareHyperlinkMetrics("v2")
    /**
     * Drops the sub-second part of the creation time before it is written into the args string.
     */
    protected val taskTime = task.createdAt.truncatedTo(ChronoUnit.SECONDS)

    /**
     * Computed on each access; the cast throws ClassCastException when the session context is not
     * an AbstractScentSQLContext.
     */
    private val sqlContext get() = session.context as AbstractScentSQLContext
    private val connectionPool get() = sqlContext.connectionPool
    private val randomConnection get() = sqlContext.randomConnection
    protected val globalCache get() = globalCacheFactory.globalCache

    private val response = ScrapeResponseV2(task.id, task.statusCode)

    open var authToken: String? = task.authToken

    /**
     * Initialised after taskTime and authToken in declaration order, which buildArgs reads;
     * building the args also writes them into task.args.
     */
    override var args: String? = buildArgs()

    override var eventHandlers: PageEventHandlers = SinkAwareLoadEventHandlerV2(this, task, metrics)

    init {
        // start tracking
        metrics.links.mark()
    }

    fun extract(page: WebPage, document: FeaturedDocument) {
        try {
            // Checks are ordered: a wrong-district page gets 412 even if its protocol status also
            // failed. Only the fallthrough 102 lets the SQL tasks run.
            val documentStatus = when {
                page.htmlIntegrity == HtmlIntegrity.WRONG_DISTRICT -> 412 // precondition failed
                !page.protocolStatus.isSuccess -> 417 // expectation failed
                page.contentLength == 0L || page.content == null -> ResourceStatus.SC_NO_CONTENT // no content
                else -> 102 // processing
            }
            if (documentStatus == 102) {
                extract0(page, document)
            } else {
                task.statusCode = documentStatus
            }
        } catch (t: Throwable) {
            // Any failure while caching or querying, including one thrown from an SQL task loop,
            // marks the whole task 417.
            task.statusCode = 417 // expectation failed
            warnInterruptible(this, t)
        }
    }

    fun complete(page: WebPage) {
        // A cancelled link returns before the try, so neither the commit, the persist nor
        // complete(response) runs.
        if (isCancelled) {
            return
        }

        try {
            val status = page.protocolStatus
            task.contentLength = page.contentLength.toInt()
            task.pageStatusCode = when {
                page.htmlIntegrity == HtmlIntegrity.WRONG_DISTRICT -> 412
                // Retries must be exceeded, not just reached: fetchRetries 4 with maxRetries 3
                // gives 410, while 3 and 3 keeps the protocol minor code.
                status.isRetry && page.fetchRetries > page.maxRetries -> 410
                else -> status.minorCode
            }

            task.done = true
            response.updateBy(task)

            statAfterExtract(page)

            commit(task, response)

            // Persists the task after the callback is sent; handleSyncResponse persists it a
            // second time when the sink answers.
            update(task)
        } finally {
            // end the page/document scope
            response.isDone = true
            // Runs even when commit or update throws, so waiters on the future are always released
            // once the try is entered.
            complete(response)
        }
    }

    private fun extract0(page: WebPage, document: FeaturedDocument) {
        globalCache.putPDCache(page, document)

        executeQuery(task)
    }

    protected open fun executeQuery(task: ScrapeTaskStatusV2) {
        var failedQueries = 0

        // ready to query database
        task.statusCode = 102

        val sqlTasks = task.sqlTasks
        // A task whose status is OK but that returned no result set adds nothing; each successful
        // task appends one named ScrapeResultSet, creating the list on first use.
        sqlTasks.forEach { sqlTask ->
            val rs = executeQuery(sqlTask, task)
            if (sqlTask.statusCode == ResourceStatus.SC_OK) {
                rs?.let {
                    val entities = ResultSetUtils.getEntitiesFromResultSet(rs)
                    val resultSets = task.resultSets ?: mutableListOf()
                    resultSets.add(ScrapeResultSet(sqlTask.name, entities))
                    task.resultSets = resultSets
                }
            } else {
                ++failedQueries
            }
        }

        // Branches are tried in order, so an empty task list gives OK rather than 417. With 3
        // queries: 0 failed gives OK, 3 failed gives 417, 1 or 2 failed gives 206.
        task.statusCode = when (failedQueries) {
            0 -> ResourceStatus.SC_OK              // all queries success
            sqlTasks.size -> 417  // all queries failed
            else -> 206 // some queries failed
        }
    }

    protected open fun commit(task: ScrapeTaskStatusV2, response: ScrapeResponseV2) {
        try {
            // Nothing is sent without a callback URL; handleSyncResponse runs later from the
            // committer's callback.
            task.callbackUrl?.let {
                executeCallback(task, response) { _, res -> handleSyncResponse(task, res) }
            }
        } catch (e: JsonProcessingException) {
            logger.warn("Failed serialize scrape response for <${task.id}>", e)
        } catch (e: Exception) {
            warnInterruptible(this, e, e.stringify("Failed to commit task <${task.id}> - "))
        }
    }

    protected open fun executeQuery(sqlTask: XSqlTaskStatus, task: ScrapeTaskStatusV2): ResultSet? {
        return try {
            executeQuery(sqlTask)
        } catch (e: Throwable) {
            // Any exception escaping the query, including one rethrown after the connection went
            // back to the pool, counts this SQL task as failed.
            sqlTask.statusCode = 417

            warnInterruptible(this, e, e.stringify("Failed to commit task <${task.id}> - "))
            null
        }
    }

    protected fun executeQuery(sqlTask: XSqlTaskStatus): ResultSet? {
        // When the application is shutting down no query runs and the SQL task status is left as
        // it was.
        if (!AppContext.isActive) {
            return null
        }

        val connection = connectionPool.poll() ?: randomConnection
        // runCatching lets the connection go back to the pool before any error is rethrown; a
        // random fallback connection is offered to the pool as well.
        val result = runCatching { executeQueryWithConnection(sqlTask, connection) }
        connectionPool.offer(connection)
        return result.getOrThrow()
    }

    protected fun executeQueryWithConnection(sqlTask: XSqlTaskStatus, conn: Connection): ResultSet {
        val sql = sqlTask.sql
        var result: ResultSet? = null

        // Closing the statement and cursor is handled by use, so the result set is copied first to
        // stay readable after both are closed.
        conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY)?.use { st ->
            try {
                st.executeQuery(sql)?.use { rs ->
                    result = ResultSetUtils.copyResultSet(rs)
                    sqlTask.statusCode = ResourceStatus.SC_OK
                }
            } catch (e: JdbcSQLException) {
                val message = e.toString()
                // TODO: HTTP 400 vs. 417
                if (message.contains("Syntax error in SQL statement")) {
                    sqlTask.statusCode = 400
                    logger.warn("Syntax error in SQL statement #${task.id}\n{}", e.stringify())
                } else {
                    sqlTask.statusCode = 417
                    logger.warn("Failed to execute scrape task #${task.id}\n{}", e.stringify())
                }
            }
        }

        // On a failed query an empty result set is returned, but the 400 or 417 status already set
        // makes the caller ignore it.
        return result ?: ResultSets.newResultSet()
    }

    protected fun executeCallback(
        task: ScrapeTaskStatusV2,
        response: ScrapeResponseV2,
        thenAction: (ScrapeTaskStatusV2, SinkResponse) -> Unit
    ) {
        // Returns before marking the commit metric, so commits count only tasks that have a
        // callback URL.
        val callbackUrl = task.callbackUrl ?: return

        metrics.commits.mark()

        try {
            val responseBody = scentObjectMapper().writeValueAsString(response)
            logger.info("Writing $responseBody")

            sinkCommitter.commit(responseBody, callbackUrl) { commitResponse ->
                thenAction(task, commitResponse)
            }
        } catch (e: Exception) {
            // Serialization and submission failures are recorded on the task instead of thrown, so
            // commit's own catch blocks see only failures outside this try.
            metrics.failedCommits.mark()
            task.syncError = e.message
        }
    }

    protected fun handleSyncResponse(task: ScrapeTaskStatusV2, response: SinkResponse) {
        metrics.syncResponses.mark()

        task.syncStatusCode = response.statusCode
        // Status 0 is not counted as a failed sync response; for example 500 is counted as failed,
        // while 200 is not.
        if (response.statusCode != 0 && response.statusCode != 200) {
            metrics.failedSyncResponses.mark()
        }

        // abbreviateMiddle keeps strings up to the limit unchanged and otherwise cuts the middle
        // to fit 256 characters for headers or 1024 for the body.
        task.syncResponseHeaders = StringUtils.abbreviateMiddle(Gson().toJson(response.headers), "...", 256)
        task.syncResponseBody = StringUtils.abbreviateMiddle(response.body, "...", 1024)

        update(task)
    }

    private fun statAfterExtract(page: WebPage) {
        // Reads the response after updateBy has copied the task into it, so it sees the final
        // status and result sets.
        ScrapeExceptionHandler.trackIfInconsistent(task, response, page)

        if (response.statusCode == ResourceStatus.SC_OK) {
            val rs = response.resultSets
            // A null list means no query produced a result set, while an empty list is logged and
            // counted separately.
            if (rs == null) {
                metrics.nullResults.mark()
                logger.info(PageLoadStatusFormatter(page, "Null result").toString())
            } else if (rs.isEmpty()) {
                metrics.emptyResults.mark()
                logger.info(PageLoadStatusFormatter(page, "Empty result").toString())
            }
        }
    }

    private fun update(task: ScrapeTaskStatusV2) {
        metrics.persists.mark()

        // Persistence errors are logged, not rethrown, so neither complete nor the sink callback
        // is interrupted by them.
        runCatching { taskUpdater(task) }.onFailure {
            warnInterruptible(this, it, it.brief("Failed to update task <${task.id}> - "))
        }
    }

    private fun buildArgs(): String {
        // Runs during construction, so a task without an id fails creation with
        // IllegalArgumentException.
        require(task.id != null) { "task.id should not be null" }

        val sb = StringBuilder()

        // args
        sb.append("-parse -taskId ${task.id} -taskTime $taskTime")

        val normArgs = normUrl.args
        if (normArgs.isNotBlank()) {
            sb.append(" ").append(normArgs)
        }

        if (authToken != null) {
            sb.append(" -authToken $authToken")
        }

        val finalArgs = sb.toString()
        task.args = finalArgs

        return finalArgs
    }
}
