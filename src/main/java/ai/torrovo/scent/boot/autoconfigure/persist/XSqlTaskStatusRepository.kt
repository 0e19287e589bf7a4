/*
 * Offers only the inherited MongoRepository CRUD and paging methods for XSqlTaskStatus documents.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v2.XSqlTaskStatus
import org.springframework.data.mongodb.repository.MongoRepository

interface XSqlTaskStatusRepository : MongoRepository<XSqlTaskStatus, String>
