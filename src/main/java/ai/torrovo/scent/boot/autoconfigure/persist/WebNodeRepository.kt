/*
 * Reads WebNodePersistable documents by id, anchor url or topic; the topic query has a full-list
 * overload and a paged overload.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.persist.WebNodePersistable
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.mongodb.repository.MongoRepository
import java.util.Optional

interface WebNodeRepository: MongoRepository<WebNodePersistable, String> {
    override fun findById(id: String): Optional<WebNodePersistable>
    /**
     * The findByNodeAnchorUrlOrNull extension wraps this lookup for callers that want a nullable
     * result.
     */
    fun findByNodeAnchorUrl(url: String): Optional<WebNodePersistable>
    fun findAllByTopic(topic: String): List<WebNodePersistable>
    fun findAllByTopic(topic: String, pageable: PageRequest): Page<WebNodePersistable>
}
