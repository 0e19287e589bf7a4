/*
 * Declares one shared set of derived and hand-written MongoDB queries over scrape task history
 * documents, filtered by auth token, the nested task's url, status code and done flag, and
 * creation time. @NoRepositoryBean stops Spring from creating a bean for this generic interface,
 * so only subinterfaces bound to a concrete entity become beans, each querying its own collection.
 * Names such as TaskStatusCode traverse the nested task property, the same 'task.statusCode' path
 * the hand-written queries use.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.repository.MongoRepository
import org.springframework.data.mongodb.repository.Query
import org.springframework.data.repository.NoRepositoryBean
import java.time.Instant
import java.util.Optional

@NoRepositoryBean
interface GenericScrapeTaskHistoryRepository<EntityClass: Any>
    : MongoRepository<EntityClass, String> {

    fun countByAuthToken(authToken: String): Long

    fun countByAuthTokenAndTaskStatusCode(authToken: String, statusCode: Int): Long

    /**
     * Spring Data turns Between into exclusive bounds, so a record stamped exactly at startTime or
     * endTime is not counted.
     */
    fun countByAuthTokenAndTaskStatusCodeAndCreatedAtBetween(
        authToken: String,
        statusCode: Int,
        startTime: Instant,
        endTime: Instant
    ): Long

    fun countByAuthTokenAndTaskIsDone(authToken: String, done: Boolean): Long

    fun countByAuthTokenAndTaskIsDoneAndCreatedAtBetween(
        authToken: String,
        done: Boolean,
        startTime: Instant,
        endTime: Instant
    ): Long

    fun countByAuthTokenAndCreatedAtBetween(authToken: String, startTime: Instant, endTime: Instant): Long

    fun findTopByTaskUrl(url: String): Optional<EntityClass>

    /**
     * Sorting by _id descending makes this the most recently inserted record for the url when ids
     * are ObjectIds, unlike findTopByTaskUrl, which applies no sort.
     */
    fun findTopByTaskUrlOrderByIdDesc(url: String): Optional<EntityClass>

    fun findTopByAuthTokenAndTaskUrl(authToken: String, url: String): Optional<EntityClass>

    fun findTopByAuthTokenAndTaskUrlOrderByIdDesc(authToken: String, url: String): Optional<EntityClass>

    fun findAllByAuthToken(authToken: String, pageable: Pageable): Page<EntityClass>

    fun findAllByTaskUrl(url: String, pageable: Pageable): Page<EntityClass>

    fun findAllByAuthTokenAndTaskUrl(authToken: String, url: String, pageable: Pageable): Page<EntityClass>

    fun findAllByAuthTokenAndCreatedAtAfter(authToken: String, createdAt: Instant, pageable: Pageable): Page<EntityClass>

    fun findAllByAuthTokenAndCreatedAtBetween(
        authToken: String,
        startTime: Instant,
        endTime: Instant,
        pageable: Pageable
    ): Page<EntityClass>

    fun findAllByAuthTokenAndTaskStatusCode(authToken: String, statusCode: Int, pageable: Pageable): Page<EntityClass>

    fun findAllByAuthTokenAndTaskStatusCodeNotIn(authToken: String, excludeStatusCodes: List<Int>, pageable: Pageable): Page<EntityClass>

    @Deprecated("Remove createdAt and use id instead since it's a ObjectId and contains a timestamp")
    fun findAllByAuthTokenAndTaskStatusCodeAndCreatedAtAfter(authToken: String, statusCode: Int, createdAt: Instant, pageable: Pageable): Page<EntityClass>

    /**
     * The SpEL expression turns the third argument, createdAt, into the smallest ObjectId for that
     * second and keeps only ids above it. The result is therefore records created at or after
     * createdAt, truncated to whole seconds. This only works when _id holds an ObjectId.
     */
    @Query("{ 'authToken': ?0, 'task.statusCode': ?1, '_id': { '\$gt': ?#{T(org.bson.types.ObjectId).getSmallestWithDate(T(java.util.Date).from([2]))} } }")
    fun findAllByAuthTokenAndTaskStatusCodeAndIdGreaterThan(authToken: String, statusCode: Int, createdAt: Instant, pageable: Pageable): Page<EntityClass>

    // task status
    @Deprecated("Do not use isDone, use statusCode instead")
    fun findAllByTaskIsDoneAndCreatedAtAfter(isDone: Boolean, tonight: Instant): List<EntityClass>

    @Deprecated("Do not use isDone, use statusCode instead")
    fun findAllByTaskIsDone(
        isDone: Boolean, pageable: Pageable
    ): Page<EntityClass>

    @Deprecated("Do not use isDone, use statusCode instead")
    fun findAllByTaskIsDoneAndTaskStatusCodeNot(
        isDone: Boolean, statusCode: Int, pageable: Pageable
    ): Page<EntityClass>

    @Deprecated("Remove createdAt and use id instead since it's a ObjectId and contains a timestamp")
    fun deleteAllByCreatedAtBefore(createdAt: Instant): Long

    /**
     * Deletes every document whose _id timestamp falls before createdAt's second, reading creation
     * time from the id instead of the createdAt field, and returns the number removed.
     */
    @Query(value = "{ '_id': { '\$lt': ?#{T(org.bson.types.ObjectId).getSmallestWithDate(T(java.util.Date).from([0]))} } }", delete = true)
    fun deleteAllByIdLessThan(createdAt: Instant): Long
}
