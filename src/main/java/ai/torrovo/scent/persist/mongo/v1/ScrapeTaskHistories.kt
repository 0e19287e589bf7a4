/*
 * Builds the all-time, monthly and 48-hour history records from one task and bundles them into a
 * single ScrapeTaskMultiHistory.
 */
package ai.torrovo.scent.persist.mongo.v1

fun createScrapeTaskHistory(task: ScrapeTask): ScrapeTaskMultiHistory {
        val history = ScrapeTaskHistory(task)
        val monthlyHistory = ScrapeTaskMonthlyHistory(task)
        val a48HourHistory = ScrapeTask48HourHistory(task)
        return ScrapeTaskMultiHistory(history, monthlyHistory, a48HourHistory)
}
