/*
 * Runs suspend actions as background coroutines keyed by a caller-chosen id, so callers can poll
 * their status or await their result. Both submit and execute go through submit0, which marks the
 * id running, starts the action with async on Dispatchers.Default and stores the Deferred in an
 * expiring map. When the action ends, afterTask moves the id from the running set to the finished
 * set. getStatus turns the Deferred's state, or its absence, into a ResourceStatus code.
 */
package ai.torrovo.scent.executors

import ai.torrovo.pulsar.common.ResourceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.collections4.map.PassiveExpiringMap
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentSkipListSet

open class AsyncExecutor<R>(val scope: CoroutineScope = GlobalScope) {
    data class Status<R> constructor(
            val statusCode: Int,
            val isDone: Boolean,
            val result: R? = null
    ) {
        val statusText get() = ResourceStatus.getStatusText(statusCode)
    }

    private val expires = Duration.ofMinutes(20)
    private val runningTasks = ConcurrentSkipListSet<String>()
    private val finishedTasks = ConcurrentSkipListSet<String>()
    /**
     * Entries expire 20 minutes after being put. After that the id reads as unknown and can be
     * submitted again.
     */
    private val tasks = Collections.synchronizedMap(PassiveExpiringMap<String, Deferred<R>>(expires.toMillis()))

    @Synchronized
    open fun <U> submit(id: String, arg: U, action: suspend (arg: U) -> R): String {
        // An id whose Deferred is still stored is not rerun, even if it has already finished.
        if (tasks.keys.contains(id)) {
            return id
        }

        if (!runningTasks.contains(id)) {
            submit0(id, arg, action)
        }

        return id
    }

    open suspend fun <U> execute(id: String, arg: U, action: suspend (arg: U) -> R): R {
        // A new action is started and joined only when the id is not already running; either way
        // the result is awaited from the stored Deferred.
        if (!runningTasks.contains(id)) {
            val job = submit0(id, arg, action)
            job.join()
        }

        return tasks[id]?.await() ?: throw NoSuchElementException("No task with id <$id>")
    }

    open fun getStatus(id: String, initialStatusCode: Int = ResourceStatus.SC_NOT_FOUND): Status<R> {
        val deferred = tasks[id]
        // An id with no Deferred reports SC_NOT_FOUND unless it is in the running set, in which
        // case the caller's initialStatusCode is used.
        val statusCode = when {
            deferred == null && id !in runningTasks -> ResourceStatus.SC_NOT_FOUND
            deferred == null -> initialStatusCode
            deferred.isActive -> ResourceStatus.SC_ACCEPTED
            deferred.isCancelled -> ResourceStatus.SC_NO_CONTENT
            deferred.isCompleted -> ResourceStatus.SC_OK
            else -> 201
        }
        val isDone = deferred != null && (deferred.isCompleted || deferred.isCancelled)
        // A failed or cancelled task counts as cancelled and yields no result.
        val result = deferred?.takeIf { it.isCompleted && !it.isCancelled }?.getCompleted()
        return Status(statusCode, isDone, result)
    }

    private fun <U> submit0(id: String, arg: U, action: suspend (arg: U) -> R): Job {
        runningTasks.add(id)

        // the deferred is registered before the action runs, so a running task reports 202
        val deferred = scope.async(Dispatchers.Default) {
            try {
                action(arg)
            } finally {
                afterTask(id)
            }
        }
        tasks[id] = deferred
        return deferred
    }

    private fun afterTask(id: String) {
        // Reached when the action ends, normally or not.
        runningTasks.remove(id)
        finishedTasks.add(id)
    }
}
