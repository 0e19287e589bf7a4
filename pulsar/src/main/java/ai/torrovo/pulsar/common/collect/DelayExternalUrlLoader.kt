package ai.torrovo.pulsar.common.collect

import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * An external loader that loads a topic at most once per [loadDelay], and keeps each count of
 * the store for [loadDelay] before counting again, so that the store is not asked too often.
 */
abstract class DelayExternalUrlLoader(val loadDelay: Duration) : ExternalUrlLoader {
    private val nextLoadTimes = ConcurrentHashMap<UrlTopic, Instant>()
    private val counts = ConcurrentHashMap<UrlTopic, Pair<Int, Instant>>()
    @Volatile
    private var totalCount: Pair<Int, Instant>? = null

    override fun reset() {
        nextLoadTimes.clear()
        counts.clear()
        totalCount = null
    }

    override fun isLoadDue(topic: UrlTopic): Boolean {
        return Instant.now() >= (nextLoadTimes[topic] ?: Instant.MIN)
    }

    /**
     * The next load of the topic is due after [loadDelay]; the cached count of the topic is
     * dropped so that the load counts afresh.
     */
    override fun markLoaded(topic: UrlTopic) {
        nextLoadTimes[topic] = Instant.now().plus(loadDelay)
        counts.remove(topic)
    }

    override fun countRemaining(): Int {
        val now = Instant.now()
        val cached = totalCount
        if (cached != null && cached.second > now) {
            return cached.first
        }
        return doCountRemaining().also { totalCount = it to now.plus(loadDelay) }
    }

    override fun countRemaining(topic: UrlTopic): Int {
        val now = Instant.now()
        val cached = counts[topic]
        if (cached != null && cached.second > now) {
            return cached.first
        }
        return doCountRemaining(topic).also { counts[topic] = it to now.plus(loadDelay) }
    }

    /** Counts the urls of all topics in the store. */
    protected abstract fun doCountRemaining(): Int

    /** Counts the urls of the topic in the store. */
    protected abstract fun doCountRemaining(topic: UrlTopic): Int
}
