/*
 * Names a result set whose records, one map per row, may be null.
 */
package ai.torrovo.scent.entities

data class ScrapeResultSet(
    val name: String,
    var records: List<Map<String, Any>>? = null
)
