/*
 * Finds a TrackedUrl by its url, as an Optional, or lists every entry that carries a given label.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.mongo.v1.TrackedUrl
import org.springframework.data.mongodb.repository.MongoRepository
import java.util.Optional

interface TrackedUrlRepository: MongoRepository<TrackedUrl, String> {

    fun findByUrl(url: String): Optional<TrackedUrl>

    fun findAllByLabel(label: String): List<TrackedUrl>
}
