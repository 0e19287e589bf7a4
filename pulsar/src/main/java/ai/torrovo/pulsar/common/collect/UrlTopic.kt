package ai.torrovo.pulsar.common.collect

/**
 * A named set of urls in an external store, e.g. the seeds of one job at one priority. A load
 * reads at most [pageSize] urls of the topic.
 */
data class UrlTopic(val name: String, val group: Int, val priority: Int, val pageSize: Int) {
    /** The number of urls loaded from the topic so far. */
    var loadedCount = 0
    /** The number of urls left in the topic at the last count. */
    var remainingCount = 0
}
