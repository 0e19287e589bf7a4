/*
 * Fetches HarvestTaskStatus documents by id, by uuid, or the newest by createdAt for a configured
 * url, each as an Optional that is empty when nothing matches.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.HarvestTaskStatus
import org.springframework.data.mongodb.repository.MongoRepository
import java.util.Optional

interface HarvestTaskStatusRepository: MongoRepository<HarvestTaskStatus, String> {

    override fun findById(id: String): Optional<HarvestTaskStatus>

    fun findByUuid(uuid: String): Optional<HarvestTaskStatus>

    fun findTopByConfiguredUrlOrderByCreatedAtDesc(configuredUrl: String): Optional<HarvestTaskStatus>
}
