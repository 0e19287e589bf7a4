/*
 * Holds one mutable scrape job (auth token, target url or sql, status codes starting at 201,
 * priority, timestamps and a running message) for JSON serialization, with derived read-only views
 * kept out of the output.
 */
package ai.torrovo.scent.persist.mongo.v1

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import java.time.Instant

/**
 * Null fields such as url, sql, detail and id are dropped from JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class ScrapeTask(
        var authToken: String,
        var remoteAddr: String? = null,
        var statusCode: Int = 201,
        var pageStatusCode: Int = 201,
        var contentLength: Int = 0,
        var url: String? = null,
        var sql: String? = null,
        var syncStatusCode: Int = 201,
        var priority: Int = 0,
        var isDone: Boolean = false,
        var estimatedOrder: Long = 0,
        var host: Int = -1,
        var crawler: Int = -1,
        var detail: ScrapeTaskDetail? = ScrapeTaskDetail(),
        var message: String? = null,
        var id: String? = null,
        // Defines the time when the task is created
        var createdAt: Instant = Instant.now(),
        var modifiedAt: Instant = Instant.now()
) {
    /**
     * Derived getters are excluded from JSON so they are never written back as fields.
     */
    @get:JsonIgnore
    val idOrEmpty get() = id ?: ""

    @get:JsonIgnore
    val idOrUnknown get() = id ?: "unknown"

    // A task counts as synced once its sync status has left the initial 201
    @get:JsonIgnore
    val isSynced get() = syncStatusCode != 201

    /**
     * A null or blank message is replaced, otherwise text is appended after a space, e.g.
     * "timeout" then "retry" gives "timeout retry".
     */
    fun appendMessage(msg: String) {
        if (message.isNullOrBlank()) {
            message = msg
        } else message += " $msg"
    }
}
