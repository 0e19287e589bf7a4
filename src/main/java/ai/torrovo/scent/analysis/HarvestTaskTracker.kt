/*
 * Keeps harvest task statuses in a concurrent map keyed by configured URL. Callers store tasks by
 * key, create them on demand through computeIfAbsent, and look them up directly, by uuid, or
 * through getIfActive, which also drops SC_OK entries that have no result.
 */
package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.scent.common.Auth
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.entities.HarvestTaskStatus
import java.util.concurrent.ConcurrentHashMap

class HarvestTaskTracker {
    private val activeTaskStatus = ConcurrentHashMap<String, HarvestTaskStatus>()

    operator fun get(configuredUrl: String): HarvestTaskStatus? {
        return activeTaskStatus[configuredUrl]
    }

    /**
     * Returns a task only if its status is SC_OK, it has a result and it is not expired under the
     * URL's expires option. An SC_OK task without a result is removed; tasks with other statuses
     * and expired tasks stay in the map but yield null.
     */
    fun getIfActive(normUrl: HNormUrl): HarvestTaskStatus? {
        val task = activeTaskStatus[normUrl.configuredUrl]
        if (task != null) {
            // the working task is still working or successful
            if (task.statusCode == ResourceStatus.SC_OK) {
                if (!task.hasResult) {
                    remove(normUrl.configuredUrl)
                } else {
                    // return the working task unless it is expired
                    val expire = normUrl.options.expires
                    if (!task.isExpired(expire)) {
                        return task
                    }
                }
            }
        }

        return null
    }

    operator fun set(configuredUrl: String, task: HarvestTaskStatus) {
        activeTaskStatus[configuredUrl] = task
    }

    fun remove(configuredUrl: String): HarvestTaskStatus? {
        return activeTaskStatus.remove(configuredUrl)
    }

    fun computeIfAbsent(normUrl: NormURL): HarvestTaskStatus {
        return computeIfAbsent(normUrl.configuredUrl)
    }

    fun computeIfAbsent(configuredUrl: String): HarvestTaskStatus {
        // ConcurrentHashMap runs the factory at most once per key, and the default status carries
        // Auth.SYSTEM_AUTH.
        return activeTaskStatus.computeIfAbsent(configuredUrl) { HarvestTaskStatus(Auth.SYSTEM_AUTH, configuredUrl) }
    }

    fun computeIfAbsent(configuredUrl: String, mappingFunction: (String) -> HarvestTaskStatus): HarvestTaskStatus {
        return activeTaskStatus.computeIfAbsent(configuredUrl, mappingFunction)
    }

    fun findByUuid(uuid: String): HarvestTaskStatus? {
        return activeTaskStatus.values.firstOrNull { it.uuid == uuid }
    }
}
