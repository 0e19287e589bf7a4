/*
 * Keeps one HarvestResult per configured URL in a map guarded by the instance lock, so each public
 * method runs atomically against the others. Lookups either return entries as stored or first
 * evict entries whose status reports expiry under the URL's expires option. The computeIfAbsent
 * variants then create a fresh system-authenticated result with an empty table group when no entry
 * is left.
 */
package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.common.urls.NormURL
import ai.torrovo.scent.common.Auth
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.entities.PageTableGroup

import java.util.TreeMap

class HarvestResultCache(
        private val conf: ImmutableConfig
) {
    /**
     * Keyed by configured URL; TreeMap is not thread-safe, so every access goes through the
     * synchronized methods.
     */
    private val activeTaskStatus = TreeMap<String, HarvestResult>()

    @Synchronized
    operator fun get(configuredUrl: String): HarvestResult? {
        return activeTaskStatus[configuredUrl]
    }

    @Synchronized
    fun findByUUID(uuid: String): HarvestResult? {
        // Linear scan over all entries; if several share a UUID, the one with the lowest key in
        // TreeMap order is returned.
        return activeTaskStatus.values.firstOrNull { it.status.uuid == uuid }
    }

    @Synchronized
    fun getIfActive(normUrl: HNormUrl): HarvestResult? {
        val configuredUrl = normUrl.configuredUrl
        val result = activeTaskStatus[configuredUrl]
        if (result != null && result.status.isExpired(normUrl.options.expires)) {
            remove(configuredUrl)
            return null
        }

        return result
    }

    @Synchronized
    operator fun set(configuredUrl: String, task: HarvestResult) {
        activeTaskStatus[configuredUrl] = task
    }

    @Synchronized
    fun remove(configuredUrl: String): HarvestResult? {
        return activeTaskStatus.remove(configuredUrl)
    }

    @Synchronized
    fun computeIfAbsentOrExpired(normUrl: NormURL): HarvestResult {
        val configuredUrl = normUrl.configuredUrl
        val status = activeTaskStatus[configuredUrl]
        // Evicting the expired entry here makes the computeIfAbsent call below build a new result
        // rather than return the stale one.
        if (status != null && status.status.isExpired(normUrl.options.expires)) {
            activeTaskStatus.remove(configuredUrl)
        }

        return computeIfAbsent(normUrl.configuredUrl)
    }

    @Synchronized
    fun computeIfAbsent(normUrl: NormURL): HarvestResult {
        return computeIfAbsent(normUrl.configuredUrl)
    }

    @Synchronized
    fun computeIfAbsent(configuredUrl: String): HarvestResult {
        return activeTaskStatus.computeIfAbsent(configuredUrl) {
            HarvestResult(HarvestTaskStatus(Auth.SYSTEM_AUTH, configuredUrl), PageTableGroup.EMPTY)
        }
    }

    @Synchronized
    fun computeIfAbsent(configuredUrl: String, mappingFunction: (String) -> HarvestResult): HarvestResult {
        return activeTaskStatus.computeIfAbsent(configuredUrl, mappingFunction)
    }
}
