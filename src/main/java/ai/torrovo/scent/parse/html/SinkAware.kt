/*
 * Pairs a yes-or-no commit check with a commit call that takes a pending result.
 */
package ai.torrovo.scent.parse.html

interface SinkAware {
    fun shouldCommit(): Boolean

    fun commit(pendingResult: SinkAwarePendingResult)
}
