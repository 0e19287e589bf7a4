/*
 * Finds DeniedUser documents by id, auth token, remote address or both; each list method returns
 * an empty list rather than null when nothing matches.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.DeniedUser
import org.springframework.data.mongodb.repository.MongoRepository
import java.util.Optional

interface DeniedUserRepository: MongoRepository<DeniedUser, String> {
    override fun findById(id: String): Optional<DeniedUser>
    fun findAllByAuthToken(authToken: String): List<DeniedUser>
    fun findAllByRemoteAddr(remoteAddr: String): List<DeniedUser>
    fun findAllByAuthTokenAndRemoteAddr(authToken: String, remoteAddr: String): List<DeniedUser>
}
