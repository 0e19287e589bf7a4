/*
 * Reads UserDashboardHistory documents per auth token: one page at a time, as a single document,
 * or the newest by createdAt.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.UserDashboardHistory
import org.springframework.data.domain.Page
import org.springframework.data.domain.PageRequest
import org.springframework.data.mongodb.repository.MongoRepository
import java.util.Optional

interface UserDashboardHistoryRepository
    : MongoRepository<UserDashboardHistory, String> {
    fun findAllByAuthToken(authToken: String, pageRequest: PageRequest): Page<UserDashboardHistory>
    fun findByAuthToken(authToken: String): Optional<UserDashboardHistory>
    // Sorting by createdAt descending returns the latest snapshot when a token has many.
    fun findTopByAuthTokenOrderByCreatedAtDesc(authToken: String): Optional<UserDashboardHistory>
}
