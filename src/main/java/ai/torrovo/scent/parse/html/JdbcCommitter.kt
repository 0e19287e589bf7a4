/*
 * Writes batches of pending result sets into one database table over JDBC, making up to ten
 * attempts per commit. commit takes a connection from a shared queue or opens one. It then passes
 * the batch to commitJdbcRecords, or to commitJdbcRecordsOneByOne when dryRunSQLs is set. A batch
 * insert rejected with BatchUpdateException falls back to row-by-row inserts on the same
 * connection. A connection returns to the queue only after a successful attempt and is closed
 * otherwise; close releases whatever is queued. Affected rows and failures are counted both per
 * instance and in companion metrics shared by every committer.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.readable
import ai.torrovo.pulsar.common.warnForClose
import ai.torrovo.pulsar.ql.h2.utils.JdbcUtils
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.pulsar.skeleton.common.metrics.MultiMetric
import ai.torrovo.scent.crawl.serialize.config.v1.JdbcConfig
import java.sql.BatchUpdateException
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentLinkedQueue

open class JdbcCommitter(
        val jdbcConfig: JdbcConfig,
        val tableName: String
) : AutoCloseable {
    /**
     * commit keeps retrying while state is false.
     */
    data class CommitResult(val affectedRows: Int, val state: Boolean)

    companion object {
        val globalAffectedRows: MultiMetric = MetricsSystem.reg.multiMetric(this, "affectedRows")
        val globalJdbcFailure: MultiMetric = MetricsSystem.reg.multiMetric(this, "jdbcFailure")
        val globalJdbcBatchFailure: MultiMetric = MetricsSystem.reg.multiMetric(this, "jdbcBatchFailure")
        @Volatile
        var commitCount = 0
    }

    private val logger = getLogger(JdbcCommitter::class)

    /**
     * Holds idle connections; a connection leaves the queue while in use and is added back only
     * after a successful attempt.
     */
    private val sinkConnectionPool = ConcurrentLinkedQueue<Connection>()
    val metricAffectedRows = MetricsSystem.reg.multiMetric(this, tableName, "affectedRows")
    val jdbcFailure = MetricsSystem.reg.multiMetric(this, "jdbcFailure")
    val jdbcBatchFailure = MetricsSystem.reg.multiMetric(this, "jdbcBatchFailure")
    /**
     * Starts at EPOCH, so the elapsed time logged by the first commit is measured from the epoch;
     * it is updated after every attempt, failed or not.
     */
    @Volatile var lastCommitTime = Instant.EPOCH
    val lastCommitElapsed get() = Duration.between(lastCommitTime, Instant.now())

    var dryRunSQLs = false

    fun commit(pendingResult: SinkAwarePendingResult) {
        ++commitCount

        var sinkConnection: Connection? = null
        var affectedRows = 0
        var success = false

        var retry = 0
        val maxRetry = 10
        // retry is incremented in the condition, so commitJdbcRecords sees 1 on the first attempt
        // and 10 on the last, when it rethrows instead of returning a failed result.
        while (!success && retry++ < maxRetry) {
            try {
                sinkConnection = sinkConnectionPool.poll()
                // A queued connection may have been closed since it was added, so a fresh one is
                // opened in that case.
                if (sinkConnection == null || sinkConnection.isClosed) {
                    sinkConnection = createSinkConnection()
                }

                val result = if (dryRunSQLs) {
                    commitJdbcRecordsOneByOne(pendingResult, sinkConnection)
                } else {
                    commitJdbcRecords(pendingResult, sinkConnection, retry)
                }
                affectedRows = result.affectedRows

                if (affectedRows > 0) {
                    metricAffectedRows.inc(affectedRows)
                    globalAffectedRows.inc(affectedRows)
                }
                success = result.state
            } catch (e: SQLException) {
                success = false
                logger.warn("Failed connect to {} | {}", jdbcConfig, e.message)
            } finally {
                if (success) {
                    sinkConnection?.let { sinkConnectionPool.add(it) }
                } else {
                    // A connection from a failed attempt is discarded rather than queued, so the
                    // next attempt polls another or reconnects.
                    sinkConnection?.runCatching { close() }
                        ?.onFailure { warnForClose(this, it, it.brief("Failed to close sink connection - ")) }
                }
            }

            lastCommitTime = Instant.now()
        }

        if (!success) {
            logger.warn("JDBC failure after {} tries, with {} affected rows", retry, affectedRows)
        }
    }

    @Throws(SQLException::class)
    fun commitJdbcRecords(pendingResult: SinkAwarePendingResult, connection: Connection, retry: Int): CommitResult {
        val count = pendingResult.size
        var affectedRows = 0

        var success = false
        try {
            val resultSets = pendingResult.resultSets.map { it.resultSet }
            affectedRows = JdbcUtils.executeBatchInsert(resultSets, connection, tableName, dryRunSQLs)
            success = true

            logger.info("{}. Committed {} records to {}, {} rows affected, last committed {} ago",
                commitCount, count,
                tableName, affectedRows,
                lastCommitElapsed.readable()
            )
        } catch (e: BatchUpdateException) {
            // org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException: Unique index or primary key violation
            // java.sql.BatchUpdateException: Unique index or primary key violation
            // Instead of batch insertion, try insert one by one
            globalJdbcBatchFailure.mark()
            jdbcBatchFailure.mark()
            logger.warn("{}. Batch insert failed, try to insert one by one for {} records | {}",
                commitCount, count,
                e.brief()
            )

            // The fallback reports success whatever the per-row outcome, so commit does not retry
            // a batch that hit constraint violations.
            affectedRows = commitJdbcRecordsOneByOne(pendingResult, connection).affectedRows
            success = true
        } catch (e: SQLException) {
            // BatchUpdateException is a SQLException, so it has to be caught first to reach the
            // fallback; every other SQLException lands here.
            globalJdbcFailure.mark()
            jdbcFailure.mark()
            // Before the tenth attempt, failure is returned as state false so commit drops the
            // connection and retries; on the tenth, the exception propagates to commit's handler.
            if (retry >= 10) {
                throw e
            }
            logger.warn("{}. Connection lost | {}", retry, e.brief())
        }

        return CommitResult(affectedRows, success)
    }

    fun commitJdbcRecordsOneByOne(
        pendingResult: SinkAwarePendingResult, connection: Connection
    ): CommitResult {
        val recordCount = pendingResult.size
        var affectedRows = 0
        var success = false

        // Each row is tried on its own; a failed insert is logged and the remaining rows are still
        // attempted.
        pendingResult.resultSets.forEach { rs ->
            try {
                affectedRows += JdbcUtils.executeInsert(rs.resultSet, connection, tableName, dryRunSQLs)
                success = true
            } catch (e: SQLException) {
                logger.warn("{}. Failed to insert record to {}, check sql log for detail | {}",
                    commitCount, tableName, e.brief()
                )
            }
        }

        val dryRun = if (dryRunSQLs) " (dry run) " else ""
        logger.info("{}. Committed {} records to {} one by one$dryRun, {} rows affected, last committed before {}",
            commitCount, recordCount,
            tableName, affectedRows,
            lastCommitElapsed.readable()
        )
        // success is true if at least one insert succeeded, so an empty pending result or all rows
        // failing yields false, and commit retries in dry-run mode.
        return CommitResult(affectedRows, success)
    }

    override fun close() {
        // Only connections currently in the queue are closed.
        sinkConnectionPool.forEach {
            it.runCatching { close() }.onFailure { warnForClose(this, it, it.brief()) }
        }
        sinkConnectionPool.clear()
    }

    private fun createSinkConnection(): Connection {
        // Loads the driver class named in the config before asking DriverManager for a connection.
        Class.forName(jdbcConfig.driver)
        val connection = DriverManager.getConnection(jdbcConfig.url, jdbcConfig.username, jdbcConfig.password)!!
        logger.info("JDBC sink has been connected | {}", connection.clientInfo)
        return connection
    }
}
