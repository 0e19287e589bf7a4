/*
 * Serves scrape task status records scoped to a caller's auth token, reading through a Spring Data
 * repository for lookups and counts and through MongoTemplate for raw counting and random
 * sampling. Lookups by id or url load the record first and then drop it when its authToken
 * differs, so a token mismatch yields null rather than an error.
 */
package ai.torrovo.scent.rest.api.service.v2

import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTaskStatusV2Repository
import ai.torrovo.scent.persist.mongo.v2.ScrapeTaskStatusV2
import java.time.Instant
import org.springframework.data.domain.Page
import org.springframework.data.domain.Pageable
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.mongodb.core.aggregation.Aggregation
import org.springframework.data.mongodb.core.query.Criteria
import org.springframework.data.mongodb.core.query.Query
import org.springframework.stereotype.Service

@Service
class ScrapeTaskStatusV2Service(
    private val repository: ScrapeTaskStatusV2Repository,
    private val mongoTemplate: MongoTemplate
) {
    /**
     * Resolved once from the entity mapping, because the sample aggregation addresses the
     * collection by name.
     */
    private val collectionName = mongoTemplate.getCollectionName(ScrapeTaskStatusV2::class.java)

    fun find(authToken: String, id: String): ScrapeTaskStatusV2? {
        // A record owned by another token is treated the same as a missing one: both give null.
        return repository.findById(id).filter { it.authToken == authToken }.orElse(null)
    }

    fun findByUrl(authToken: String, url: String): ScrapeTaskStatusV2? {
        return repository.findByUrl(url).filter { it.authToken == authToken }.orElse(null)
    }

    fun findAll(authToken: String, pageable: Pageable): Page<ScrapeTaskStatusV2> {
        return repository.findAllByAuthToken(authToken, pageable)
    }

    fun findAllByUrl(authToken: String, url: String): List<ScrapeTaskStatusV2> {
        // All records for the url are loaded first and the token check runs in memory.
        return repository.findAllByUrl(url).filter { it.authToken == authToken }
    }

    fun count(authToken: String): Long {
        return mongoTemplate.count(Query(Criteria("authToken").`is`(authToken)), ScrapeTaskStatusV2::class.java)
    }

    fun countPending(authToken: String): Long {
        // Same query as countByStatusCode(authToken, 201).
        return repository.countByAuthTokenAndStatusCode(authToken, 201)
    }

    fun countByStatusCode(authToken: String, statusCode: Int): Long {
        return repository.countByAuthTokenAndStatusCode(authToken, statusCode)
    }

    fun countFinished(authToken: String) {
    }

    fun countFinished(authToken: String, startTime: Instant, endTime: Instant) {
    }

    fun sample(authToken: String, size: Long = 100): List<ScrapeTaskStatusV2> {
        val matchStage = Aggregation.match(Criteria("authToken").`is`(authToken))
        // The size is capped, e.g. sample(t, 50_000) draws at most 10,000; matching first means
        // only this token's documents are drawn, and fewer come back if fewer match.
        val sampleStage = Aggregation.sample(size.coerceAtMost(10_000))
        val aggregation = Aggregation.newAggregation(matchStage, sampleStage)
        val results = mongoTemplate.aggregate(aggregation, collectionName, ScrapeTaskStatusV2::class.java)

        return results.mappedResults
    }
}
