/*
 * Spring Data document for a recurring task on a URL, with its name, label, priority, period,
 * expiry duration and three time-policy strings, plus an optional zone, extra args and a
 * store-content flag.
 */
package ai.torrovo.scent.persist.mongo.v1

import java.time.Duration
import java.time.Instant

import org.springframework.data.annotation.CreatedDate
import org.springframework.data.annotation.Id
import org.springframework.data.annotation.LastModifiedDate

data class NaiveResidentTask(
    val url: String,
    val name: String,
    val label: String,
    val priority: Int,
    val taskPeriod: Duration,
    val expires: Duration,
    val deadTimePolicy: String,
    val startTimePolicy: String,
    val endTimePolicy: String,
    var zoneId: String? = null,
    var moreArgs: String? = null,
    var storeContent: Boolean = false,
) {
    /**
     * These body fields stay out of data class equality and copy; ignoreTTL starts false.
     */
    @Id var id: String? = null
    var ignoreTTL = false

    @CreatedDate var createdAt: Instant = Instant.now()
    @LastModifiedDate var modifiedAt: Instant = Instant.now()
}
