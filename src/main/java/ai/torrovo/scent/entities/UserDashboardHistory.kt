package ai.torrovo.scent.entities

import org.springframework.data.annotation.Id
import org.springframework.data.mongodb.core.index.Indexed
import org.springframework.data.mongodb.core.mapping.Document
import java.time.Instant

/**
 * A dashboard of a user as it was built at [createdAt]: the user and its monthly, daily and hourly scrape summaries.
 */
@Document
data class UserDashboardHistory(
    @Indexed
    var authToken: String,
    var user: User?,
    var monthlySummary: List<ScrapeSummaryHistory> = listOf(),
    var dailySummary: List<ScrapeSummaryHistory> = listOf(),
    var hourlySummary: List<ScrapeSummaryHistory> = listOf(),
    @Indexed
    var createdAt: Instant = Instant.now(),
    @Id
    var id: String? = null,
)
