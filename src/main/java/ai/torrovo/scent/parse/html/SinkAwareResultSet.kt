/*
 * Pairs a JDBC result set with its collection, name, creation time and a dead time that defaults
 * to DateTimes.doomsday.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.DateTimes
import java.sql.ResultSet
import java.time.Instant

class SinkAwareResultSet(
    val collection: String,
    val name: String,
    val resultSet: ResultSet,
    val deadTime: Instant = DateTimes.doomsday
) {
    val key = SinkAwareResultSet.toKey(collection, name)
    val createdAt = Instant.now()

    companion object {
        fun toKey(collection: String, name: String): String {
            // Collection "news" and name "daily" give "news daily".
            return "$collection $name"
        }
    }
}
