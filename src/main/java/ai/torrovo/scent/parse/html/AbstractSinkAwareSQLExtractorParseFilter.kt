/*
 * Queues each page's extracted SQL result set for a sink collection and commits the queued results
 * to that sink in the background. onAfterExtract adds non-null result sets, with the page
 * deadline, to a manager shared by all instances and keyed by sinkCollection and name.
 * onAfterFilter then submits tryCommit to a single-thread executor. tryCommit commits only when a
 * sink is set and commitMinInterval has passed since the last attempt, handing pending results to
 * the subclass's doCommit under a 45-second timeout. close shuts the executor down and runs one
 * last unconditional commit.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.IllegalApplicationStateException
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.persist.ext.label
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseResult
import ai.torrovo.scent.common.ScentStatusTracker
import ai.torrovo.scent.skeleton.ScentSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import java.sql.Connection
import java.sql.ResultSet
import java.time.Duration
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbstractSinkAwareSQLExtractorParseFilter(
    session: ScentSession,
    scentStatusTracker: ScentStatusTracker,
    globalCacheFactory: GlobalCacheFactory,
    conf: ImmutableConfig
) : AbstractSQLExtractorParseFilter(session, scentStatusTracker, globalCacheFactory, conf) {
    companion object {
        /**
         * Held in the companion, so every instance of every subclass shares it; results are kept
         * apart only by the sinkCollection and name keys.
         */
        val pendingResultManager = SinkAwareResultManager()
    }

    private val logger = getLogger(AbstractSinkAwareSQLExtractorParseFilter::class)
    private val taskLogger = getLogger(AbstractSinkAwareSQLExtractorParseFilter::class, ".Task")
    protected open val syncBatchSize = 60
    /**
     * Total elapsed time in millis.
     * */
    private var totalMillis = 0L
    private val sms = "._."

    protected val closed = AtomicBoolean()
    /**
     * Running tryCommit on one thread keeps this instance's scheduled commits from overlapping one
     * another.
     */
    protected val commitExecutor = Executors.newSingleThreadExecutor()
    protected var commitMinInterval = Duration.ofSeconds(30)
    protected var commitLastTime = Instant.now()

    abstract val sinkCollection: String

    /**
     * An empty or blank collection name turns off both queueing and committing.
     */
    open val hasSink get() = sinkCollection.isNotBlank()

    /**
     * Commit the pending results asynchronously.
     * */
    override fun onAfterFilter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult) {
        super.onAfterFilter(page, document, parseResult)

        // Once close has shut the executor down, submit throws RejectedExecutionException; it is
        // logged here so parsing carries on.
        runCatching { commitExecutor.submit { tryCommit() } }.onFailure { warnInterruptible(this, it, it.stringify()) }
    }

    override fun onAfterExtract(page: WebPage, document: FeaturedDocument, rs: ResultSet?): ResultSet? {
        val rs2 = super.onAfterExtract(page, document, rs)

        if (hasSink && rs2 != null) {
            pendingResultManager.add(sinkCollection, name, rs2, page.options.deadline)
        }

        return rs2
    }

    /**
     * Extract the document with connection.
     * */
    override fun extractWithConnection(task: Task, conn: Connection): ResultSet? {
        val rs = super.extractWithConnection(task, conn)

        // This cumulative time feeds the total and per-page averages in logExtractComplete.
        totalMillis += task.millis

        logExtractComplete(task)

        return rs
    }

    open fun shouldCommit(): Boolean {
        if (hasSink) {
            val elapsed = DateTimes.elapsedTime(commitLastTime)
            // With the default 30-second interval, a call 29 seconds after the last attempt
            // returns false, and results stay pending until a later call or close.
            if (elapsed >= commitMinInterval) {
                return true
            }
        }
        return false
    }

    open fun tryCommit() {
        if (!shouldCommit()) {
            return
        }

        // The stamp is set before committing, so a failed attempt still waits a full interval
        // before the next try.
        commitLastTime = Instant.now()
        try {
            commitWithTimeout()
        } catch (e: Exception) {
            logger.warn("Failed to commit to jdbc sink", e)
            // The rethrown exception lands in the executor's discarded Future.
            throw e
        }
    }

    abstract fun doCommit(pendingResult: SinkAwarePendingResult)

    private fun commitWithTimeout() {
        val maxWaitTime = Duration.ofSeconds(45)
        // runBlocking holds the executor thread until done. withTimeout cancels after 45 seconds,
        // and runInterruptible interrupts the blocked takeAndCommit. The
        // TimeoutCancellationException raised then is caught in tryCommit as an Exception.
        runBlocking {
            withTimeout(maxWaitTime.toMillis()) {
                runInterruptible(Dispatchers.IO) {
                    pendingResultManager.takeAndCommit(sinkCollection, name) { doCommit(it) }
                }
            }
        }
    }

    override fun close() {
        // The final commit and connection close happen at most once. The final commit does not go
        // through shouldCommit, so no pending results are left behind.
        if (closed.compareAndSet(false, true)) {
            commitExecutor.shutdown()
            if (hasSink) commitWithTimeout()
            super.close()
        }
    }

    override fun toString(): String {
        return "id: $id, pid: ${parent?.id ?: 0}, pattern: $urlFilter, sql: $sqlName, children: ${children.size}"
    }

    private fun logExtractComplete(task: Task) {
        // Child filters that fit no records are not logged.
        var report: Boolean = logger.isInfoEnabled
        if (parent != null && task.numFitRecords == 0) {
            report = false
        }

        if (report) {
            val withUrl = true
            val pendingResult = pendingResultManager.get(sinkCollection, name)
            val modelReport = if (task.page.pageModel != null) {
                val m = task.page.pageModel!!
                String.format("| %d/%d/%d model fields ", m.numNonBlankFields, m.numNonNullFields, m.numFields)
            }
            else ""
            // For example, a totalMillis of 3000 over 6 relevant tasks prints 3.00s and
            // 500.00ms/p.
            var fmt = "%3d. Parsed in %,dms/%4.2fs %4.2fms/p | %d/%d/%d fields in %d/%d records %s" +
                    "| pending %d/%d results | %s | %s -> %s"
            fmt += if (withUrl) " | %s" else ""
            val msg = String.format(
                fmt,
                task.page.id,
                task.millis,
                totalMillis / 1000.0, 1.0 * totalMillis / meterRelevantTasks.count,
                task.numNonBlankFields, task.numNonNullFields, task.numFields,
                task.numFitRecords, task.numRecords, modelReport,
                pendingResult.size, meterResults.count,
                task.page.label, name, sinkCollection,
                task.url
            )
            taskLogger.info(msg)
        }
    }

    private fun checkState() {
        if (!isActive) {
            AppContext.terminate()
            throw IllegalApplicationStateException("$this is closed")
        }
    }
}
