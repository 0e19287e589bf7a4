/*
 * Persists one scrape request as a MongoDB document holding the caller's token and address, target
 * url and arguments, page download status, extracted result sets, callback delivery outcome and
 * timestamps. All fields are mutable, so a loaded record can be changed and saved again.
 */
package ai.torrovo.scent.persist.mongo.v3

import ai.torrovo.scent.entities.ScrapeResultSet
import ai.torrovo.scent.persist.mongo.v2.XSqlTaskStatus
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.mongodb.core.index.CompoundIndex
import org.springframework.data.mongodb.core.index.CompoundIndexes
import org.springframework.data.mongodb.core.index.Indexed
import org.springframework.data.mongodb.core.mapping.Document
import java.time.Instant
import javax.persistence.Temporal
import javax.persistence.TemporalType

/**
 * The second compound index sorts createdAt descending, so queries filtering on statusCode and
 * group can return the newest tasks first without an in-memory sort.
 */
@Document
@CompoundIndexes(
        CompoundIndex(name = "authToken_remoteAddr", def = "{'authToken': 1, 'remoteAddr': 1}"),
        CompoundIndex(name = "statusCode_group_createdAt", def = "{'statusCode': 1, 'group': 1, 'createdAt': -1}")
)
data class ScrapeTaskStatusV3(
    @Indexed
    var authToken: String,
    @Indexed
    var remoteAddr: String? = null,

    var group: Int = 0,
    var priority: Int = 0,

    // the url
    var url: String,
    var args: String? = null,

    // the page download status
    var statusCode: Int = 201,
    var pageStatusCode: Int = 201,

    var contentLength: Int = 0,

    // The extracted data
    var resultSets: List<ScrapeResultSet>? = null,

    // the callback
    var callbackUrl: String? = null,
    var syncStatusCode: Int = 0,

    var syncResponseHeaders: String? = null,
    var syncResponseBody: String? = null,
    var syncError: String? = null,

    @CreatedDate
    @Temporal(TemporalType.TIMESTAMP)
    var createdAt: Instant = Instant.now(),

    @LastModifiedDate
    @Temporal(TemporalType.TIMESTAMP)
    var modifiedAt: Instant = Instant.now()
) {
    /**
     * Declared in the class body, id is left out of the data class equals, hashCode, copy and
     * toString; a null id lets one be generated on insert.
     */
    @Id
    var id: String? = null

    /**
     * Also outside the constructor, so copy() starts a fresh empty list and equality ignores it.
     */
    var sqlTasks: List<XSqlTaskStatus> = mutableListOf()
}
