/*
 * Returns the index definitions of a named MongoDB collection, obtained through the injected
 * MongoTemplate's database handle.
 */
package ai.torrovo.scent.rest.api.service.admin

import com.mongodb.client.ListIndexesIterable
import org.bson.Document
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service

@Service
class AdminService(
    private val mongoTemplate: MongoTemplate
) {

    fun listIndexes(collectionName: String): ListIndexesIterable<Document> {
        // The driver's iterable is lazy, so the server is queried only when the caller iterates
        // it.
        return mongoTemplate.db.getCollection(collectionName).listIndexes()
    }

}
