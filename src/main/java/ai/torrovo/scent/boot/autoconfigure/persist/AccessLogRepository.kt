/*
 * Spring Data derives a MongoDB query from each method name, finding AccessLog documents by id, by
 * auth token, by remote address, or by both together.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.AccessLog
import org.springframework.data.mongodb.repository.MongoRepository
import java.util.Optional

interface AccessLogRepository: MongoRepository<AccessLog, String> {
    override fun findById(id: String): Optional<AccessLog>
    fun findAllByAuthToken(authToken: String): List<AccessLog>
    fun findAllByRemoteAddr(remoteAddr: String): List<AccessLog>
    fun findAllByAuthTokenAndRemoteAddr(authToken: String, remoteAddr: String): List<AccessLog>
}
