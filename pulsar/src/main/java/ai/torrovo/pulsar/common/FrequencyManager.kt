/*
 * Keeps named Frequency counters, sorted by name, made on first request.
 */
package ai.torrovo.pulsar.common

import java.util.TreeMap

/**
 * Named frequencies.
 * */
class FrequencyManager<T> : TreeMap<String, Frequency<T>>() {
    /**
     * A new counter takes the key as its name.
     */
    fun computeIfAbsent(name: String): Frequency<T> = computeIfAbsent(name) { Frequency(it) }
}
