/*
 * Runs a scrape task's SQL against a fetched page and reports the outcome through a completable
 * hyperlink whose future yields a ScrapeResponse. extract takes the loaded page and maps its state
 * to a status code. When the page is usable, extract caches the parsed document and runs the
 * normalized read-only SQL on a pooled H2 connection. complete then records the page status, fills
 * the response, posts it to the task's callback URL if there is one, persists the task through
 * taskUpdater and completes the future. extract, executeXSQL and executeQueryWithConnection write
 * task.statusCode in that order, and later steps keep codes that earlier ones set. Commit and
 * persist failures are logged, not thrown.
 */
package ai.torrovo.scent.crawl.urls

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.common.HtmlIntegrity
import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.serialize.json.pulsarObjectMapper
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import ai.torrovo.pulsar.skeleton.common.message.PageLoadStatusFormatter
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCache
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.common.url.CompletableListenableHyperlink
import ai.torrovo.scent.common.sql.NormXSQL
import ai.torrovo.scent.crawl.scrape.ScrapeExceptionHandler
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.crawl.sql.ScrapeAPIUtils
import ai.torrovo.scent.executors.SinkCommitter
import ai.torrovo.scent.executors.SinkResponse
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.ql.h2.context.support.AbstractScentSQLContext
import ai.torrovo.scent.skeleton.ScentSession

import com.google.gson.Gson

import java.sql.Connection
import java.sql.ResultSet
import java.time.temporal.ChronoUnit

import org.apache.commons.lang3.StringUtils
import org.h2.engine.SysProperties
import org.h2.jdbc.JdbcSQLException

/**
 * V1 scrape hyperlink, can be scheduled to be executed, although it's not a page.
 * The url itself contains all the information to execute the sql.
 *
 * It's not in handlers, so we commit the scrape result here.
 * */
open class ScrapeHyperlinkVS(
    fetchUrl: String,
    val task: ScrapeTask,
    val session: ScentSession,
    protected val sinkCommitter: SinkCommitter,
    /**
     * It's the global taskUpdate method to update the task status.
     * */
    protected val taskUpdater: (ScrapeTask) -> Unit,
    protected val globalCacheFactory: GlobalCacheFactory
) : CompletableListenableHyperlink<ScrapeResponse>(fetchUrl) {

    companion object {
        /**
         * All instances share one metrics set, created in the companion object under the
         * identifier "v1".
         */
        protected val metrics = SinkAwareHyperlinkMetrics("v1")
    }

    private val logger = getLogger(ScrapeHyperlinkVS::class)

    /**
     * Truncated to whole seconds because it is written into the args string by buildArgs.
     */
    protected val taskTime = task.createdAt.truncatedTo(ChronoUnit.SECONDS)
    /**
     * Statements are scroll-sensitive and read-only, and every result is copied before its
     * statement closes.
     */
    private val resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE
    private val resultSetConcurrency = ResultSet.CONCUR_READ_ONLY

    protected val response = ScrapeResponse(task)

    open var authToken = task.authToken
    /**
     * buildArgs runs during construction and reads task, taskTime and authToken. Properties
     * initialize in declaration order, so those must stay declared above this line or buildArgs
     * would see them unset.
     */
    override var args: String? = buildArgs()

    override var eventHandlers: PageEventHandlers = SinkAwareLoadEventHandler(this, task)

    protected val globalCache: GlobalCache
        get() = globalCacheFactory.globalCache

    /**
     * The cast throws ClassCastException if the session's context is not an
     * AbstractScentSQLContext.
     */
    private val sqlContext
        get() = session.context as AbstractScentSQLContext

    private val connectionPool
        get() = sqlContext.connectionPool

    private val randomConnection
        get() = sqlContext.randomConnection

    init {
        metrics.links.mark()
    }

    /**
     * Normalizes task.sql with the -parse and -readonly options and runs it. Unlike
     * extractWithCache, it does not put the page into the global cache first.
     */
    open fun executeQuery(): ResultSet? {
        val xsql = task.sql
            .let { ScrapeAPIUtils.normalizeSQL(it, "-parse", "-readonly") }
        return executeXSQL(xsql)
    }

    open fun extract(page: WebPage, document: FeaturedDocument) {
        try {
            val contentLength = page.contentLength
            // 102 means the SQL should run, and any other code is stored on the task with no
            // query. For example, a successful fetch with contentLength 0 gets SC_NO_CONTENT, and
            // extraction is skipped.
            val pageStatusCode = if (page.htmlIntegrity == HtmlIntegrity.WRONG_DISTRICT) {
                412
            } else if (!page.protocolStatus.isSuccess) {
                417
            } else if (contentLength == 0L || page.content == null) {
                ResourceStatus.SC_NO_CONTENT
            } else 102

            if (pageStatusCode == 102) {
                extractWithCache(page, document)
            } else {
                task.statusCode = pageStatusCode
            }
        } catch (t: Throwable) {
            task.statusCode = 417
            warnInterruptible(this, t, stringify(t))
        }
    }

    open fun complete(page: WebPage?) {
        try {
            val contentLength = page?.contentLength?.toInt() ?: 0
            // This page status is kept separate from task.statusCode. For example, a retry status
            // with fetchRetries 4 and maxRetries 3 gives 410. Otherwise the protocol's minor code
            // is used.
            val pageStatusCode = when {
                page == null -> ResourceStatus.SC_NO_CONTENT
                page.htmlIntegrity == HtmlIntegrity.WRONG_DISTRICT -> 412
                // set to gone if fetch retries is above max retries
                page.protocolStatus.isRetry && page.fetchRetries > page.maxRetries ->
                    410
                else -> page.protocolStatus.minorCode
            }

            task.contentLength = contentLength
            task.pageStatusCode = pageStatusCode
            task.isDone = true
            task.appendMessage("done($contentLength)")
            response.estimatedWaitTime = 0
            response.updateBy(task)
            // statAfterExtract reads the response, so it must run after response.updateBy(task).
            if (page != null) {
                statAfterExtract(page)
            }
            commitNoExcept()
        } finally {
            persistNoExcept()

            super.complete(response)
        }
    }

    /**
     * Puts the page and parsed document into the global cache before running the SQL. extract
     * ignores the returned result set.
     */
    protected open fun extractWithCache(page: WebPage, document: FeaturedDocument): ResultSet? {
        globalCache.putPDCache(page, document)
        val xsql = task.sql.let { ScrapeAPIUtils.normalizeSQL(it, "-parse", "-readonly") }
        return executeXSQL(xsql)
    }

    protected open fun executeXSQL(normSQL: NormXSQL): ResultSet? {
        var rs: ResultSet? = null
        try {
            // The status stays 102 while running and becomes 200 once no exception escapes, even
            // when the result is null, unless the query set its own error code (400 or 417). Any
            // escaping exception gives 417.
            task.statusCode = 102

            rs = executeQuery(normSQL.sql)
            // Rows are turned into entities on task.detail. If detail is null, the rows are
            // dropped, but the status still becomes 200.
            rs?.let { task.detail?.resultSet = ResultSetUtils.getEntitiesFromResultSetTo(it, mutableListOf()) }

            if (task.statusCode == 102) task.statusCode = ResourceStatus.SC_OK
        } catch (e: JdbcSQLException) {
            task.statusCode = 417
            logger.warn("Failed to execute sql #${task.id}{}", brief(e))
        } catch (e: Throwable) {
            task.statusCode = 417
            warnInterruptible(
                this,
                e,
                stringify(e, "Failed to execute sql #${task.id} - ")
            )
        }

        return rs
    }

    protected open fun commitNoExcept() {
        try {
            commit(response)
        } catch (e: Exception) {
            warnInterruptible(this, e, stringify(e, "Failed to commit scrape task <${task.id}> - "))
        }
    }

    /**
     * With no callback URL on the task, the response is not sent anywhere. It only completes the
     * future in complete.
     */
    protected open fun commit(response: ScrapeResponse) {
        val callbackUrl = task.detail?.callbackUrl

        if (callbackUrl != null) {
            val body = pulsarObjectMapper().writeValueAsString(response)
            executeCallback(body, callbackUrl)
        }
    }

    /**
     * Returns null while AppContext is inactive. The connection comes from the pool, or from
     * randomConnection when the pool is empty. Either way it is offered back to the pool
     * afterwards, even if the query throws.
     */
    protected fun executeQuery(sql: String): ResultSet? {
        if (!AppContext.isActive) {
            return null
        }

        val con = connectionPool.poll() ?: randomConnection
        val rs = try {
            executeQueryWithConnection(sql, con)
        } finally {
            connectionPool.offer(con)
        }

        return rs
    }

    protected fun executeQueryWithConnection(
        sql: String,
        conn: Connection
    ): ResultSet? {
        var result: ResultSet? = null
        val t = System.currentTimeMillis()

        // Cancellation is checked both before and after creating the statement, and either check
        // returns null without running the query.
        if (isCancelled) {
            return null
        }

        // This writes a JVM-wide H2 setting on every call, so it affects all connections in the
        // process.
        SysProperties.serializeJavaObject = false

        conn.createStatement(resultSetType, resultSetConcurrency).use {
            try {
                if (isCancelled) {
                    return null
                }

                // Any SQL containing "refresh" is logged, but only the "-refresh" token is
                // rewritten. For example, "... -refresh" becomes "... -erased", while "refreshed"
                // alone is left unchanged.
                val sql0 = if (sql.contains("refresh")) {
                    logger.debug("Unexpected refresh option in sql")
                    sql.replace("-refresh", "-erased")
                } else sql

                val rs = it.executeQuery(sql0)

                if (rs != null) {
                    // The rows are copied because the result set is closed here and the statement
                    // is closed when the outer use block ends.
                    rs.use { result = ResultSetUtils.copyResultSet(rs) }
                }
            } catch (e: JdbcSQLException) {
                val message = e.toString()
                val syntaxError = "Syntax error in SQL statement"
                // A syntax error gives 400 and any other JDBC error gives 417. executeXSQL keeps
                // either code because it is no longer 102.
                if (message.contains(syntaxError)) {
                    task.statusCode = 400
                    logger.warn("$syntaxError #${task.id}>>>\n{}\n<<<", e.sql)
                } else {
                    task.statusCode = 417
                    logger.warn("Failed to execute scrape task #${task.id}\n{}", stringify(e))
                }
            }
        }

        val duration = System.currentTimeMillis() - t

        return result
    }

    /**
     * Execute callback
     * */
    protected fun executeCallback(requestBody: String, callbackUrl: String) {
        try {
            metrics.commits.mark()

            // handleSyncResponse is passed as the sink's response callback. A thrown exception
            // counts as a failed commit, and its message is stored on the task detail.
            sinkCommitter.commit(requestBody, callbackUrl) { handleSyncResponse(it) }
        } catch (e: Exception) {
            metrics.failedCommits.mark()
            task.detail?.syncError = e.message
        }
    } // executeCallback

    protected fun handleSyncResponse(response: SinkResponse) {
        metrics.syncResponses.mark()

        task.syncStatusCode = response.statusCode

        // Both 0 and 200 are treated as non-failures.
        if (response.statusCode != 0 &&
            response.statusCode != 200) {
            metrics.failedSyncResponses.mark()
        }

        // Headers are abbreviated to 256 characters and the body to 1024, with "..." in the
        // middle.
        task.detail?.syncResponseHeaders = StringUtils.abbreviateMiddle(Gson().toJson(response.headers), "...", 256)
        task.detail?.syncResponseBody = StringUtils.abbreviateMiddle(response.body, "...", 1024)

        // The task is persisted again here, so a task with a callback can be saved both here and
        // in complete's finally block.
        persistNoExcept()
    }

    protected fun persistNoExcept() {
        try {
            metrics.persists.mark()

            taskUpdater(task)
        } catch (e: Exception) {
            warnInterruptible(this, e, stringify(e, "Failed to update scrape task status <${task.id}> -"))
        }
    }

    /**
     * For example, on a host whose name lacks "crawl" and with no token, the result is "-parse
     * -taskId <id> -taskTime <time> -requireSize 1 -storeContent true".
     */
    private fun buildArgs(): String {
        val sb = StringBuilder()

        sb.append("-parse -taskId ${task.idOrUnknown} -taskTime $taskTime")

        if (!AppContext.HOST_NAME.contains("crawl")) {
            sb.append(" -requireSize 1")

            sb.append(" -storeContent true")
        }

        if (authToken != null) {
            sb.append(" -authToken ").append(authToken)
        }

        return sb.toString()
    }

    /**
     * Null and empty results are counted and logged only when the response status is SC_OK.
     */
    private fun statAfterExtract(page: WebPage) {
        ScrapeExceptionHandler.trackIfInconsistent(task, response, page)

        if (response.statusCode == ResourceStatus.SC_OK) {
            val rs = response.resultSet
            if (rs == null) {
                metrics.nullResults.mark()
                logger.info(PageLoadStatusFormatter(page, "Null result").toString())
            } else if (rs.isEmpty()) {
                metrics.emptyResults.mark()
                logger.info(PageLoadStatusFormatter(page, "Empty result").toString())
            }
        }
    }
}
