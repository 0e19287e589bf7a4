/*
 * Reads ScrapeSummaryHistory documents per auth token, including the newest summary overall or the
 * newest for one exact time window.
 */
package ai.torrovo.scent.boot.autoconfigure.persist

import ai.torrovo.scent.entities.ScrapeSummaryHistory
import org.springframework.data.mongodb.repository.MongoRepository
import java.time.Instant
import java.util.Optional

interface ScrapeSummaryHistoryRepository: MongoRepository<ScrapeSummaryHistory, String> {
    fun findAllByAuthToken(authToken: String): List<ScrapeSummaryHistory>
    fun findByAuthToken(authToken: String): Optional<ScrapeSummaryHistory>
    /**
     * startTime and endTime must equal the stored values exactly; among several matches, the
     * latest createdAt wins.
     */
    fun findTopByAuthTokenAndStartTimeAndEndTimeOrderByCreatedAtDesc(
            authToken: String, startTime: Instant, endTime: Instant): Optional<ScrapeSummaryHistory>
    fun findTopByAuthTokenOrderByCreatedAtDesc(authToken: String): Optional<ScrapeSummaryHistory>
    fun countByAuthToken(authToken: String): Long
}
