/*
 * Wraps CrawlSeedV3Repository to count and delete crawl seed records, and also holds a
 * MongoTemplate.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.boot.autoconfigure.persist.CrawlSeedV3Repository
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Service
import java.time.Instant

@Service
class CrawlSeedService(
    private val repository: CrawlSeedV3Repository,
    private val mongoTemplate: MongoTemplate
) {
    private val logger = getLogger(CrawlSeedService::class)

    var minRepartitionCount = 1000

    fun count() = repository.count()
    /**
     * This gives the same result as count, since both call repository.count().
     */
    fun estimatedCount() = repository.count()
    fun countFinished() {

    }

    fun countFinished(startTime: Instant, endTime: Instant) {

    }

    fun listIps() {

    }

    fun sampleCreateTimes() {

    }

    fun sampleSeeds() {

    }

    /**
     * This removes every record in the repository, not only finished seeds.
     */
    fun deleteAll() = repository.deleteAll()
}
