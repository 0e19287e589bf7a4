/*
 * Lists User documents that share a remote address; all other access uses the methods inherited
 * from MongoRepository.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.User
import org.springframework.data.mongodb.repository.MongoRepository

interface UserRepository: MongoRepository<User, String> {
    fun findAllByRemoteAddr(remoteAddr: String): List<User>
}
