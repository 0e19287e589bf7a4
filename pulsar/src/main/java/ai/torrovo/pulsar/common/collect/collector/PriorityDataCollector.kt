package ai.torrovo.pulsar.common.collect.collector

/**
 * A data collector with a priority; a smaller value is served earlier, see Priority13.
 */
interface PriorityDataCollector : DataCollector, Comparable<PriorityDataCollector> {
    val priority: Int

    override fun compareTo(other: PriorityDataCollector): Int = priority.compareTo(other.priority)
}
