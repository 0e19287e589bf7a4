package ai.torrovo.pulsar.persist.gora.db

/**
 * A query over the page store: the pages whose url starts with [url], rows [startRow] to [startRow] + [limit],
 * reading only [fields] (all fields if empty).
 */
class DbQuery(
    val url: String = "",
    val startRow: Int = 0,
    val limit: Int = Int.MAX_VALUE,
    val fields: HashSet<String> = HashSet()
)
