package ai.torrovo.pulsar.common.concurrent

import java.time.Duration
import java.time.Instant

/**
 * A thread-safe cache of at most [capacity] entries, the least recently used dropped first; an entry
 * older than [ttl] (or than the age the reader allows) reads as missing.
 */
class ConcurrentExpiringLRUCache<K, V>(val ttl: Duration, val capacity: Int) {
    private class Datum<V>(val value: V, val time: Instant)

    private val map = object : LinkedHashMap<K, Datum<V>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, Datum<V>>) = size > capacity
    }

    /** The value if it is younger than [expires], else null (an expired entry is removed). */
    fun getDatum(key: K, expires: Duration = ttl): V? = synchronized(map) {
        val datum = map[key] ?: return null
        if (datum.time.plus(expires) < Instant.now()) {
            if (datum.time.plus(ttl) < Instant.now()) map.remove(key)
            return null
        }
        datum.value
    }

    fun putDatum(key: K, value: V) {
        synchronized(map) { map[key] = Datum(value, Instant.now()) }
    }

    /** The live value, or else the one [compute] makes, which is then cached. */
    fun computeIfAbsent(key: K, compute: (K) -> V): V {
        getDatum(key)?.let { return it }
        return compute(key).also { putDatum(key, it) }
    }
}
