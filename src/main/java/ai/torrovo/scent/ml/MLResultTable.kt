/*
 * Holds ML results as rows keyed by URL and columns keyed by prediction, and offers successively
 * narrower column views: sorted by order, then without worthless columns, then those with screen
 * at most 2, then the perfect ones. Each view is a lazy sequence recomputed on every access, so
 * later changes to importantFields show up in the next read.
 */
package ai.torrovo.scent.ml

open class MLResultTable(
    val urlToRecords: Map<String, Map<Int, ML.Record>>,
    val predictionToColumns: Map<Int, ML.Column>
): ML {
    /**
     * Read only by perfectColumns; while empty, every top-2-screen qualified column counts as
     * perfect, because all over no cells is true.
     */
    val importantFields: MutableSet<String> = linkedSetOf()

    val urls get() = urlToRecords.keys
    val rows get() = urlToRecords.values
    val columns get() = predictionToColumns.values
    val sortedColumns get() = predictionToColumns.values.asSequence().sortedBy { it.order }
    val qualifiedColumns get() = sortedColumns.filter { !it.isWorthless() }
    val top2ScreenQualifiedColumns get() = qualifiedColumns.filter { it.screen <= 2 }
    val top2ScreenNonConstantQualifiedColumns get() = top2ScreenQualifiedColumns.filter { it.screen <= 2 && !it.allSame }
    // Columns whose cells for every important field carry non-blank text
    val perfectColumns get() = top2ScreenQualifiedColumns.filter { it.cells.filter { cell -> cell.label in importantFields }.all { cell -> !cell.text.isNullOrBlank() } }

    enum class Filter { ALL, QUALIFIED, TOP2_SCREEN_QUALIFIED, PERFECT }

    /**
     * The limit applies after filtering, so limit 3 returns the first three surviving columns in
     * order.
     */
    fun filterColumnList(filter: Filter, limit: Int = Int.MAX_VALUE): List<ML.Column> {
        return when(filter) {
            Filter.ALL -> sortedColumns.take(limit).toList()
            Filter.QUALIFIED -> qualifiedColumns.take(limit).toList()
            Filter.TOP2_SCREEN_QUALIFIED -> top2ScreenQualifiedColumns.take(limit).toList()
            Filter.PERFECT -> perfectColumns.take(limit).toList()
        }
    }

    /**
     * Returns the lazy view itself, without a limit.
     */
    fun filterColumnSequence(filter: Filter): Sequence<ML.Column> {
        return when(filter) {
            Filter.ALL -> sortedColumns
            Filter.QUALIFIED -> qualifiedColumns
            Filter.TOP2_SCREEN_QUALIFIED -> top2ScreenQualifiedColumns
            Filter.PERFECT -> perfectColumns
        }
    }

    override fun toString(): String {
        return "Table(rows=${urls.size}, columns=${columns.size})"
    }

    companion object {
        fun createContextualColumns(columns: List<ML.Column>, rowLimit: Int = Int.MAX_VALUE, windowSize: Int = 5): List<ML.ContextualColumnDescription> {
            return ContextualColumnsBuilder(columns, rowLimit, windowSize).build()
        }
    }
}
