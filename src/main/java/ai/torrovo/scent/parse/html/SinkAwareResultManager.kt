/*
 * Buffers JDBC result sets in batches keyed by collection and name, and hands each batch to a
 * caller-supplied committer. Callers add result sets, check hasBatches or isExpired, then call
 * takeAndCommit. It swaps in an empty batch under the lock, closes and drops the sets past their
 * dead time, commits the rest and then closes them. Each commit pushes nextSyncTime forward by
 * syncInterval. The add, get and take methods are synchronized, while count, size and isEmpty read
 * the map without the lock.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.warnForClose
import ai.torrovo.pulsar.common.warnInterruptible
import java.sql.ResultSet
import java.time.Duration
import java.time.Instant
import java.util.LinkedHashMap

class SinkAwareResultManager {
    private val logger = getLogger(SinkAwareResultManager::class)

    /**
     * Insertion-ordered map from the "collection name" key to the pending batch for that pair.
     */
    val results = LinkedHashMap<String, SinkAwarePendingResult>()

    val syncInterval = Duration.ofMinutes(10)
    var syncBatchSize = 60

    @Volatile
    var nextSyncTime = Instant.now() + syncInterval
        private set

    /**
     * Becomes true once the clock passes nextSyncTime, which only a non-empty takeAndCommit moves
     * forward.
     */
    val isExpired get() = nextSyncTime < Instant.now()

    fun hasBatches(collection: String, name: String): Boolean {
        // With the default syncBatchSize of 60, a pair holding 60 or more sets counts as ready.
        return count(collection, name) >= syncBatchSize
    }

    @Synchronized
    fun add(resultSet: SinkAwareResultSet) {
        val batch = results.computeIfAbsent(resultSet.key) {
            SinkAwarePendingResult(resultSet.collection, resultSet.name)
        }

        batch.resultSets.add(resultSet)
    }

    fun add(collection: String, name: String, resultSet: ResultSet, deadTime: Instant) {
        add(SinkAwareResultSet(collection, name, resultSet, deadTime))
    }

    @Synchronized
    operator fun get(collection: String, name: String): SinkAwarePendingResult {
        val key = SinkAwareResultSet.toKey(collection, name)
        // Creates and stores an empty batch when none exists, so this never returns null.
        return results.computeIfAbsent(key) { SinkAwarePendingResult(collection, name) }
    }

    fun count(collection: String, name: String): Int =
        results[SinkAwareResultSet.toKey(collection, name)]?.size ?: 0

    fun clear(collection: String, name: String) {
        takeAndClear(collection, name)
    }

    fun takeAndClear(collection: String, name: String) {
        val pendingResult = take(collection, name)
        if (pendingResult.isEmpty) {
            return
        }

        // Each close failure is logged and skipped, so one failure does not stop the remaining
        // sets from closing.
        pendingResult.resultSets.forEach { it.resultSet.runCatching { close() }
            .onFailure { warnForClose(this, it, it.brief("Failed to close result set - ")) } }
        pendingResult.clear()
    }

    /**
     * Takes the pending result sets, drops the dead ones, commits the rest and closes them.
     * */
    fun takeAndCommit(collection: String, name: String, committer: (SinkAwarePendingResult) -> Unit) {
        val pendingResult = take(collection, name)
        if (pendingResult.isEmpty) {
            return
        }

        val now = Instant.now()
        // Only reached when there is something to commit, so an empty take leaves the timer alone.
        nextSyncTime = now + syncInterval

        val deadCount = pendingResult.resultSets.count { it.deadTime < now }
        if (deadCount > 0) {
            logger.info("There are {} dead result sets", deadCount)
        }
        pendingResult.resultSets.filter { it.deadTime < now }.forEach { it.resultSet.runCatching { close() }
            .onFailure { warnForClose(this, it, it.brief("Failed to close result set - ")) } }
        // Uses the same now as the count and close steps, so exactly the closed sets are removed.
        pendingResult.resultSets.removeIf { it.deadTime < now }

        try {
            // A committer failure is logged and swallowed, and the sets are still closed below.
            committer(pendingResult)
        } catch (t: Throwable) {
            warnInterruptible(this, t)
        }

        pendingResult.resultSets.forEach { it.resultSet.runCatching { close() }
            .onFailure { warnForClose(this, it, it.brief("Failed to close result set - ")) } }

        pendingResult.resultSets.clear()
    }

    val isEmpty: Boolean get() = results.values.all { it.resultSets.isEmpty() }

    val isNotEmpty get() = !isEmpty

    fun size(): Int = results.values.sumOf { it.resultSets.size }

    /**
     * Replaces the batch for the key with a fresh one and returns the previous batch,
     * or the fresh one if there was none.
     * */
    @Synchronized
    private fun take(collection: String, name: String): SinkAwarePendingResult {
        val key = SinkAwareResultSet.toKey(collection, name)
        val oldBatch = results[key]
        val newBatch = SinkAwarePendingResult(collection, name)
        results[key] = newBatch
        // Because the swap runs under the lock, a concurrent add lands in the new batch and not in
        // the one being committed.
        return oldBatch ?: newBatch
    }
}
