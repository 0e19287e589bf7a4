package ai.torrovo.scent.crawl.serialize

/**
 * A scrape response with compacted result
 * */
data class CompactedScrapeResponse(
    var id: String? = null,
    var statusCode: Int = 201,
    var pageStatusCode: Int = 201,
    var pageContentBytes: Int = 0,
    var isDone: Boolean = false,
    var url: String? = null,
    var resultSet: List<Map<String, Any>>? = null,
    var collectionId: Int = 0
)
