/*
 * Groups one record of each of three history kinds together.
 */
package ai.torrovo.scent.persist.mongo.v1

data class ScrapeTaskMultiHistory(
    val history: ScrapeTaskHistory,
    val monthlyHistory: ScrapeTaskMonthlyHistory,
    val a48HourHistory: ScrapeTask48HourHistory
)
