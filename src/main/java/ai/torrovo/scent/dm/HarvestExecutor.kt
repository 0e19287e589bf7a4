package ai.torrovo.scent.dm

import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.executors.AsyncExecutor
import ai.torrovo.scent.executors.AsyncHarvestExecutor
import ai.torrovo.scent.skeleton.ScentSession

/**
 * Runs harvest tasks of a session in the background, keyed by the uuid of their task status.
 * */
class HarvestExecutor(val session: ScentSession) {
    val harvestRunner = HarvestRunner(session)

    private val executor = AsyncHarvestExecutor()

    /**
     * Submit a harvest of the portal url; the returned task status tells its uuid.
     * */
    fun submit(normUrl: HNormUrl): HarvestTaskStatus {
        return submit(normUrl, harvestRunner.activeHarvestTracker.computeIfAbsent(normUrl))
    }

    fun submit(normUrl: HNormUrl, task: HarvestTaskStatus): HarvestTaskStatus {
        executor.submit(task.uuid, normUrl) { harvestRunner.harvest(it, task) }
        return task
    }

    /**
     * Harvest the portal url and wait for the result.
     * */
    suspend fun execute(url: String, options: HarvestOptions): HarvestResult {
        return harvestRunner.harvest(url, options)
    }

    fun getStatus(id: String, initialStatusCode: Int): AsyncExecutor.Status<HarvestResult> {
        return executor.getStatus(id, initialStatusCode)
    }
}
