/*
 * Counts scrape tasks by state between a start and end time, buildable from a history record.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.DateTimes
import java.time.OffsetDateTime

data class ScrapeSummary(
    var count: Long = 0,
    var pendingCount: Long = 0,
    var successCount: Long = 0,
    var finishedCount: Long = 0,
    var startTime: OffsetDateTime,
    var endTime: OffsetDateTime
) {
    /**
     * Copies the counts and attaches DateTimes.zoneOffset to each history time via atOffset.
     */
    constructor(history: ScrapeSummaryHistory) : this(
        count = history.count,
        pendingCount = history.pendingCount,
        successCount = history.successCount,
        finishedCount = history.finishedCount,
        startTime = history.startTime.atOffset(DateTimes.zoneOffset),
        endTime = history.endTime.atOffset(DateTimes.zoneOffset)
    )
}
