/*
 * Groups crawler settings into a nested LoadProperties and an optional ScheduleProperties, with
 * readable default labels.
 */
package ai.torrovo.scent.agents

/**
 * Only authToken defaults to empty, and scheduler defaults to null.
 */
data class CrawlerProperties2(
    var name: String = "Untitled Crawler",
    var manifest: String = "Anonymous Manifest",
    var description: String = "No description provided",
    var authToken: String = "",

    var loader: LoadProperties = LoadProperties(),

    var scheduler: ScheduleProperties? = null
)
