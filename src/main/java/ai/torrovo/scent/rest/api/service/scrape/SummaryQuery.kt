/*
 * Holds an auth token and a local start and end time for a summary query, with instant forms
 * computed in the query's zone.
 */
package ai.torrovo.scent.rest.api.service.scrape

import ai.torrovo.pulsar.common.DateTimes
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

data class SummaryQuery(
    val authToken: String,
    val startTime: LocalDateTime,
    val endTime: LocalDateTime,
    val expires: Duration = ScrapeTaskServiceBase.summaryCacheTTL,
    val zoneId: ZoneId = DateTimes.zoneId,
) {
    /**
     * Recomputed on each read from zoneId; a local time that falls in a daylight-saving gap is
     * moved forward by atZone.
     */
    val startInstant: Instant get() = startTime.atZone(zoneId).toInstant()
    val endInstant: Instant get() = endTime.atZone(zoneId).toInstant()
}
