/*
 * Holds optional detail for a scrape task: a result set of rows as maps, a callback URL, and the
 * error, headers and body from a sync call. Null fields are left out of Jackson's JSON output.
 */
package ai.torrovo.scent.persist.mongo.v1

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class ScrapeTaskDetail(
        var resultSet: List<Map<String, Any>>? = null,
        var callbackUrl: String? = null,
        var syncError: String? = null,
        var syncResponseHeaders: String? = null,
        var syncResponseBody: String? = null
)
