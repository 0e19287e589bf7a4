/*
 * Serves urls of one priority first-in first-out from a single concurrent queue, which subclasses
 * such as LoadingUrlCache also fill directly.
 */
package ai.torrovo.pulsar.common.collect

import ai.torrovo.pulsar.common.urls.UrlAware
import java.time.Instant
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * An in-memory url cache with one first-in first-out queue.
 */
open class ConcurrentUrlCache(override val name: String, override val priority: Int) : UrlCache {
    protected val queue = ConcurrentLinkedQueue<UrlAware>()

    override val queues: List<Queue<UrlAware>> = listOf(queue)

    override fun add(url: UrlAware): Boolean = queue.add(url)

    override fun poll(): UrlAware? = queue.poll()

    override fun removeDeceased(): Int {
        val now = Instant.now()
        var n = 0
        // The predicate counts each url it removes, those whose deadline is strictly before now;
        // one due exactly now stays.
        queue.removeIf { (it.deadline < now).also { dead -> if (dead) ++n } }
        return n
    }

    override fun clear() = queue.clear()

    override fun toString(): String = "$name(priority $priority, size $size)"
}
