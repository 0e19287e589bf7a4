/*
 * Builds a snapshot of a user's monthly, daily and hourly scrape summaries, either directly or
 * from a stored UserDashboardHistory.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.DateTimes

import java.time.Instant
import java.time.OffsetDateTime

data class UserDashboard(
    var authToken: String,
    var timestamp: OffsetDateTime = Instant.now().atOffset(DateTimes.zoneOffset),
    var profile: UserProfile?,

    var monthlySummary: List<ScrapeSummary> = listOf(),
    var dailySummary: List<ScrapeSummary> = listOf(),
    var hourlySummary: List<ScrapeSummary> = listOf()
) {
    /**
     * Stamps the current time, not any history time, and converts each summary element into a
     * ScrapeSummary; a history with no user gives a null profile.
     */
    constructor(history: UserDashboardHistory) : this(
        authToken = history.authToken,
        timestamp = Instant.now().atOffset(DateTimes.zoneOffset),
        profile = history.user?.profile,
        monthlySummary = history.monthlySummary.map { ScrapeSummary(it) },
        dailySummary = history.dailySummary.map { ScrapeSummary(it) },
        hourlySummary = history.hourlySummary.map { ScrapeSummary(it) }
    )
}
