package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.ql.SQLSession
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.skeleton.ScentSession

/**
 * A scent session paired with an H2 session: the X-SQL functions called in that H2 session work through it.
 */
interface ScentSQLSession : ScentSession, SQLSession {
    /**
     * Harvests the portal page of [url]; throws if nothing could be harvested.
     */
    suspend fun aHarvestAll(url: String, options: HarvestOptions): HarvestResult {
        return harvest(url, options) ?: throw IllegalStateException("Nothing is harvested from $url")
    }
}
