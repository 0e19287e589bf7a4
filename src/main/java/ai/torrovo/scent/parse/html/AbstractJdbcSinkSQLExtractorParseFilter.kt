/*
 * Sends rows extracted by this SQL parse filter to the JDBC table named in its commit config, and
 * shares one committer per distinct config among all filters. The committer is created on first
 * access and counted in a shared usage table. It is closed only when the last filter using it
 * releases it. On close, pending results are committed before the committer is released.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.common.ScentStatusTracker
import ai.torrovo.scent.skeleton.ScentSession

import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentSkipListMap

abstract class AbstractJdbcSinkSQLExtractorParseFilter(
    session: ScentSession,
    scentStatusTracker: ScentStatusTracker,
    globalCacheFactory: GlobalCacheFactory,
    conf: ImmutableConfig
): AbstractSinkAwareSQLExtractorParseFilter(session, scentStatusTracker, globalCacheFactory, conf) {
    companion object {
        /**
         * Committers shared between filters, keyed by the string form of their commit config.
         * */
        val committers = ConcurrentSkipListMap<JdbcCommitConfig, JdbcCommitter>(compareBy { it.toString() })

        /**
         * Number of filters currently using each shared committer.
         * */
        private val committerUsers = IdentityHashMap<JdbcCommitter, Int>()
    }

    /**
     * Must be set before committer is first read; while null the filter has no sink and never
     * commits.
     */
    var commitConfig: JdbcCommitConfig? = null

    /**
     * Created on first use, so a commit config set after construction is taken into account.
     * */
    protected val committer by lazy { createJdbcCommitter() }

    override val minNumNonBlankFields: Int get() = commitConfig?.minNumNonBlankFields ?: 0

    override val hasSink get() = commitConfig != null

    override val sinkCollection get() = commitConfig?.tableName ?: ""

    /**
     * Without a config the batch size is Int.MAX_VALUE, so a batch-size limit is never reached.
     */
    override val syncBatchSize get() = commitConfig?.syncBatchSize ?: Int.MAX_VALUE

    override fun shouldCommit(): Boolean {
        if (!hasSink) {
            return false
        }

        require(sinkCollection == commitConfig?.tableName)
        // Commits either when pending results have expired or when batches are waiting for this
        // table and filter name.
        return pendingResultManager.isExpired || pendingResultManager.hasBatches(sinkCollection, name)
    }

    override fun doCommit(pendingResult: SinkAwarePendingResult) {
        committer?.commit(pendingResult)
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            commitExecutor.shutdown()
            // Pending results are flushed while the committer is still open, before the release
            // below can close it.
            pendingResultManager.takeAndCommit(sinkCollection, name) { doCommit(it) }
            // If nothing read committer earlier, reading it here creates it, so its count rises to
            // one and falls straight back.
            committer?.let { releaseJdbcCommitter(it) }
            children.forEach { it.close() }
        }
    }

    override fun toString(): String {
        return "id: $id, pid: $parentId, pattern: $urlFilter, sql: $sqlName, sink: ${commitConfig?.tableName}, children: ${children.size}"
    }

    private fun createJdbcCommitter(): JdbcCommitter? {
        return commitConfig?.let { conf ->
            synchronized(committerUsers) {
                // Configs with equal toString share one committer, and each call adds one to its
                // count under the lock.
                committers.computeIfAbsent(conf) { JdbcCommitter(conf.jdbcConfig, conf.tableName) }
                    .also { committerUsers[it] = (committerUsers[it] ?: 0) + 1 }
            }
        }
    }

    private fun releaseJdbcCommitter(c: JdbcCommitter) {
        val last = synchronized(committerUsers) {
            // A missing count is treated as one, so the committer is removed and closed.
            val n = (committerUsers[c] ?: 1) - 1
            if (n > 0) {
                committerUsers[c] = n
                false
            } else {
                committerUsers.remove(c)
                committers.values.remove(c)
                true
            }
        }
        // Closing happens outside the lock, so a slow close does not block other filters from
        // acquiring committers.
        if (last) {
            c.close()
        }
    }
}
