// Stand-in for the distributed lock library (com.github.alturkovic distributed-lock, MongoDB flavor), which no
// registry here serves for Spring Boot 3: the lock store.
package ai.torrovo.commons.distributed.lock.mongo

import org.bson.Document
import org.springframework.dao.DuplicateKeyException
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.mongodb.core.query.Criteria
import org.springframework.data.mongodb.core.query.Query
import java.time.Duration
import java.time.Instant
import java.util.Date
import java.util.UUID

/**
 * Locks kept as documents { _id: key, token, expireAt } in a MongoDB collection. The unique _id
 * lets only one holder insert the lock; an expired lock is removed before the insert.
 */
class MongoLock(private val mongoTemplate: MongoTemplate) {
    /**
     * Takes the lock [key] in the collection [storeId] for [expiration] and returns its token, or
     * null if another holder has it.
     */
    fun acquire(storeId: String, key: String, expiration: Duration): String? {
        val now = Instant.now()
        mongoTemplate.remove(Query(Criteria.where("_id").`is`(key).and("expireAt").lt(Date.from(now))), storeId)

        val token = UUID.randomUUID().toString()
        val document = Document("_id", key).append("token", token).append("expireAt", Date.from(now.plus(expiration)))
        return try {
            mongoTemplate.insert(document, storeId)
            token
        } catch (e: DuplicateKeyException) {
            null
        }
    }

    /** Releases the lock if it is still the one of [token]; returns whether it was. */
    fun release(storeId: String, key: String, token: String): Boolean {
        val query = Query(Criteria.where("_id").`is`(key).and("token").`is`(token))
        return mongoTemplate.remove(query, storeId).deletedCount > 0
    }
}
