/*
 * Maps a scrape task to a MongoDB document: its request, status codes, result sets, callback sync
 * outcome and nested SQL task statuses. The createdAt and modifiedAt annotations mark them for
 * Spring Data auditing.
 */
package ai.torrovo.scent.persist.mongo.v2

import ai.torrovo.scent.entities.ScrapeResultSet
import java.time.Instant
import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate
import org.springframework.data.mongodb.core.index.CompoundIndex
import org.springframework.data.mongodb.core.index.CompoundIndexes
import org.springframework.data.mongodb.core.index.Indexed
import org.springframework.data.mongodb.core.mapping.Document

/**
 * Serves queries that filter on statusCode and list the newest createdAt first. A query on
 * createdAt alone cannot use this index, because statusCode leads it.
 */
@Document
@CompoundIndexes(
    CompoundIndex(def = "{'statusCode': 1, 'createdAt': -1}", name = "statusCode_createdAt")
)
data class ScrapeTaskStatusV2(
        @Indexed
        var authToken: String,
        var remoteAddr: String? = null,
        var group: Int = 0,
        var priority: Int = 0,
        @Indexed
        var url: String,
        var args: String? = null,
        var statusCode: Int = 201,
        var pageStatusCode: Int = 201,
        var contentLength: Int = 0,
        var resultSets: MutableList<ScrapeResultSet>? = null,
        var callbackUrl: String? = null,
        var syncStatusCode: Int = 0,
        var syncResponseHeaders: String? = null,
        var syncResponseBody: String? = null,
        var syncError: String? = null,
        var done: Boolean = false,
        @Indexed
        @CreatedDate
        var createdAt: Instant = Instant.now(),
        @LastModifiedDate
        var modifiedAt: Instant = Instant.now()
) {
        /**
         * Declared in the body, so id is left out of the data class equals, hashCode and copy.
         */
        @Id
        var id: String? = null
        
        /**
         * Also outside the constructor, so tasks that differ only in sqlTasks compare equal.
         */
        var sqlTasks: MutableList<XSqlTaskStatus> = mutableListOf()
}
