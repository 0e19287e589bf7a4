/*
 * Unwraps the Optional from these lookups into a nullable result, so Kotlin callers get null when
 * no document matches and can use ?. and ?:.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.persist.WebNodePersistable

fun WebNodeRepository.findByNodeAnchorUrlOrNull(url: String): WebNodePersistable? = findByNodeAnchorUrl(url).orElse(null)

fun HarvestTaskStatusRepository.findByUuidOrNull(uuid: String): HarvestTaskStatus? = findByUuid(uuid).orElse(null)
