/*
 * Holds scrape counters for one auth token over a start/end time window, as a MongoDB document
 * with an indexed creation time and a modification time.
 */
package ai.torrovo.scent.entities

import java.time.Instant

import javax.persistence.Id

import org.hibernate.annotations.CreationTimestamp
import org.hibernate.annotations.UpdateTimestamp
import org.springframework.data.mongodb.core.index.CompoundIndex
import org.springframework.data.mongodb.core.index.Indexed

/**
 * Lets queries filter on one token and read its windows in descending start and end order.
 */
@CompoundIndex(
    name = "authToken_startTime_endTime",
    def = "{'authToken': 1, 'startTime': -1, 'endTime': -1}"
)
data class ScrapeSummaryHistory(
    var authToken: String,
    var count: Long = 0,
    var pendingCount: Long = 0,
    var successCount: Long = 0,
    var finishedCount: Long = 0,
    var startTime: Instant = Instant.EPOCH,
    var endTime: Instant = Instant.EPOCH,
    var times: MutableMap<String, String> = mutableMapOf(),
    @Id
    var id: String? = null,
    @Indexed
    @CreationTimestamp
    var createdAt: Instant = Instant.now(),
    @UpdateTimestamp
    var modifiedAt: Instant = Instant.now(),
) {
    /**
     * True only when endTime is strictly before createdAt; the default EPOCH endTime counts as
     * final, and equal instants do not.
     */
    fun isFinal(): Boolean = endTime < createdAt
}
