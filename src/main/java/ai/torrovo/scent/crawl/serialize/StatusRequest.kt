package ai.torrovo.scent.crawl.serialize

/**
 * A request for the status of a task.
 */
interface StatusRequest {
    val authToken: String
    val id: String
    val debug: Int
}
