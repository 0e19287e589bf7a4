package ai.torrovo.pulsar.common.collect.collector

import ai.torrovo.pulsar.common.urls.UrlAware
import java.util.Queue

/**
 * Collects urls from a queue, one per call. [loadArgs], if set, are appended to the arguments of
 * each url collected.
 */
open class QueueCollector(
    val queue: Queue<UrlAware>,
    priority: Int,
    name: String = "QueueCollector",
) : AbstractPriorityDataCollector(name, priority) {
    var loadArgs: String? = null

    override val size: Int get() = queue.size
    override val estimatedSize: Int get() = queue.size

    override fun hasMore(): Boolean = queue.isNotEmpty()

    override fun doCollectTo(sink: MutableCollection<UrlAware>): Int {
        val url = queue.poll() ?: return 0
        loadArgs?.takeIf { it.isNotBlank() }?.let { url.args = listOfNotNull(url.args, it).joinToString(" ").trim() }
        sink.add(url)
        return 1
    }
}
