package ai.torrovo.scent.common

import java.util.concurrent.ConcurrentSkipListMap

/**
 * The latest status of named jobs (e.g. a parse filter's sink), shared by the jobs that report to it.
 */
class ScentStatusTracker {
    private val statuses = ConcurrentSkipListMap<String, String>()

    fun update(name: String, status: String) {
        statuses[name] = status
    }

    fun report(): String = statuses.entries.joinToString("\n") { "${it.key}: ${it.value}" }
}
