/*
 * Drops the MongoDB lock collection and warns if documents still show afterward; the companion
 * object holds the collection name and lock ids.
 */
package ai.torrovo.scent.boot.autoconfigure.service

import ai.torrovo.pulsar.common.getLogger
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service

@Service
class LockService(
    private val mongoTemplate: MongoTemplate,
) {

    private val logger = getLogger(LockService::class)

    fun reset() {
        mongoTemplate.dropCollection(STORE_ID)
        // A dropped collection reports an estimate of zero, so any other value is logged as a
        // failed drop.
        val count = mongoTemplate.estimatedCount(STORE_ID)
        if (count != 0L) {
            logger.warn("Failed to drop lock document {}", STORE_ID)
        }
    }

    companion object {
        const val STORE_ID = "distributeLock"
        const val TOP_SEED_BATCH_LOCK_ID = "F6fEYb8ir7r5JSr2"
        const val TOP_SCRAPE_BATCH_LOCK_ID = "8dct8eMmM49VvaqR"
        const val DASHBOARD_LOCK_ID = "iTjZGxhUt3HX62Vp"
    }

}
