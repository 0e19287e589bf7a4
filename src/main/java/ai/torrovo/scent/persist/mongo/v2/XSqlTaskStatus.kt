/*
 * Holds one SQL statement with its status, content length and response body, kept in
 * ScrapeTaskStatusV2.sqlTasks.
 */
package ai.torrovo.scent.persist.mongo.v2

import javax.persistence.Column
import org.springframework.data.annotation.Id
import org.springframework.data.mongodb.core.mapping.Document

@Document
data class XSqlTaskStatus(
        val name: String = "",
        val sql: String,
        var statusCode: Int = 201,
        var contentLength: Int = 0,
        @Column(length = 1024)
        var syncResponseBody: String? = null
) {
        @Id
        var id: String? = null
}
