/*
 * Gathers result sets bound for one sink in a thread-safe deque and records when the batch was
 * created.
 */
package ai.torrovo.scent.parse.html

import java.time.Instant
import java.util.concurrent.ConcurrentLinkedDeque

class SinkAwarePendingResult(val collection: String, val name: String) {
    val resultSets = ConcurrentLinkedDeque<SinkAwareResultSet>()
    val createdAt = Instant.now()

    val size get() = resultSets.size

    val isEmpty get() = size == 0

    fun isNotEmpty() = !isEmpty

    fun clear() = resultSets.clear()
}
