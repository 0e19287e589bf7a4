/*
 * Models elements of a page that a classifier has labelled, and groups them into columns. Each
 * Record holds one element's label, predicted class, box, text, URL and block, and is read from
 * and written to comma-separated lines. A Column gathers records that share a prediction and
 * label. From its cells it derives average geometry, a screen number, an importance score and a
 * sort order; the order is recomputed on every read, while block is fixed when the Column is
 * built. ColumnDescription and ContextualColumnDescription are flat snapshots of a column for
 * output. ColumnList and RecordList wrap mutable lists.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.browser.common.BrowserSettings
import ai.torrovo.pulsar.common.alwaysFalse
import ai.torrovo.scent.common.ScentStringUtils
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.awt.Rectangle
import kotlin.math.roundToInt

interface ML {
    /**
     * The derived getters centerX, centerY and rectangle are left out of JSON, so only the stored
     * fields and the other getters are written.
     */
    @JsonIgnoreProperties("centerX", "centerY", "order", "rectangle")
    data class Record(
        var label: String = "",
        var prediction: Int = 0,
        var top: Float = 0f,
        var left: Float = 0f,
        var width: Float = 0f,
        var height: Float = 0f,
        // the sequence number of the element
        var seq: Int = 0,
        var labelOrder: Int = -1,
        var text: String? = null,
        /**
         * The URL of the document that contains this element
         * */
        var url: String,
        /**
         * The block number that contains this element
         * */
        var block: Int = 0,
    ) {
        companion object {
            /**
             * Order given to a column with no cells, so it sorts after any column with a computed
             * order.
             */
            const val LAST_GROUP_ORDER = 10000000

            val FIELD_NAMES = arrayOf(
                "label", "prediction",
                "top", "left",
                "width", "height",
                "seq",
                "text", "url"
            )

            /**
             * Negative values snap the same way: x=-30 gives -0.6, which rounds to -1 and yields
             * -50.
             */
            fun alignX(x: Float, gridWidth: Int = 50): Int {
                // align to 50 px, unit is 50 px
                // roundToInt rounds ties up, so with the 50 px grid x=74 gives 50 and x=75 gives
                // 100.
                return (x / gridWidth).roundToInt() * gridWidth
            }

            fun alignY(y: Float, gridHeight: Int = 50): Int {
                // align to 50 px, unit is 50 px
                return (y / gridHeight).roundToInt() * gridHeight
            }

            /**
             * The line is split on every comma with no quoting, so each field must itself hold no
             * comma. Extra parts are ignored. Too few parts throw IndexOutOfBoundsException, and
             * bad numbers throw NumberFormatException. Text is never null after parsing.
             */
            fun parse(line: String, version: Int = 2): Record {
                val parts = line.split(",")

                return when (version) {
                    1 -> parse1(parts)
                    2 -> parse2(parts)
                    else -> throw IllegalArgumentException("Unknown version: $version")
                }
            }

            // label,prediction,top,left,width,height,labelOrder,text,url
            private fun parse1(parts: List<String>): Record {
                val label = parts[0]
                val prediction = parts[1].toInt()
                val top = parts[2].toFloat()
                val left = parts[3].toFloat()
                val width = parts[4].toFloat()
                val height = parts[5].toFloat()
                val labelOrder = parts[6].toInt()
                val text = parts[7]
                val url = parts[8]
                // Version 1 carries no seq, so it stays 0, which Column.averageSeq treats as
                // absent.
                val seq = 0
                return Record(label, prediction, top, left, width, height, seq, labelOrder, text, url)
            }

            // label,prediction,top,left,width,height,seq,labelOrder,text,url
            private fun parse2(parts: List<String>): Record {
                val label = parts[0]
                val prediction = parts[1].toInt()
                val top = parts[2].toFloat()
                val left = parts[3].toFloat()
                val width = parts[4].toFloat()
                val height = parts[5].toFloat()
                val seq = parts[6].toInt()
                val labelOrder = parts[7].toInt()
                val text = parts[8]
                val url = parts[9]
                return Record(label, prediction, top, left, width, height, seq, labelOrder, text, url)
            }
        }

        val x get() = left
        val y get() = top

        val centerX get() = left + width / 2

        val centerY get() = top + height / 2

        val alignedX get() = alignX(left)

        val alignedY get() = alignY(top)

        val right get() = left + width

        val bottom get() = top + height

        /**
         * Sorts by 50 px row band, then by horizontal centre. For example, top=120 and height=40
         * give centerY 140, which aligns to 150. Left=30 and width=100 give centerX 80, so
         * geoOrder is 1500080. Bands stay separate only while centerX is below 10000.
         */
        val geoOrder get() = alignY(centerY) * 10000 + centerX.toInt()

        /**
         * Each float is truncated toward zero, so sub-pixel parts of the box are dropped.
         */
        val rectangle get() = Rectangle(left.toInt(), top.toInt(), width.toInt(), height.toInt())

        val rectString get() = "${left.toInt()} ${top.toInt()} ${width.toInt()} ${height.toInt()}"

        /**
         * Writes the ten fields in parse2's order, so parse(version 2) reads the line back, except
         * block. A null text is written as "null".
         */
        override fun toString(): String {
            return "$label,$prediction,$top,$left,$width,$height,$seq,$labelOrder,$text,$url"
        }
    }

    /**
     * A column of records
     * */
    @JsonIgnoreProperties(
        "previous", "next", "screenHeight", "order", "allNullOrBlank", "anyNonNullOrBlank",
        "allSame", "averageLeft", "averageTop", "averageWidth", "averageHeight", "averageRectangle",
        "screen", "isConstant",
    )
    /**
     * Column equality and hashing cover the neighbour links previous and next as well as the
     * cells.
     */
    data class Column(
        val prediction: Int,
        val label: String,
        val cells: MutableList<Record>,
        var previous: Column? = null,
        var next: Column? = null,
    ) {
        val screenHeight = BrowserSettings.SCREEN_VIEWPORT.height

        /**
         * Highest block among the cells, or 0 if there are none. It is computed once at
         * construction, so later edits to cells do not change it unless it is reassigned.
         */
        var block: Int = calculateBlock()

        /**
         * The order of the column
         * */
        val order get() = calculateOrder()

        val allNullOrBlank: Boolean get() = cells.all { it.text.isNullOrBlank() }

        val anyNonNullOrBlank: Boolean get() = cells.any { !it.text.isNullOrBlank() }

        /**
         * An empty column gives false, and a single cell gives true. A null text counts as one
         * distinct value.
         */
        val allSame: Boolean get() = cells.map { it.text }.distinct().size == 1

        /**
         * The divisor counts only cells with a positive value, but the sum takes every cell. For
         * example, tops 0, 100 and 200 give 300 / 2 = 150. All four averages use integer division
         * and return 0 when no value is positive.
         */
        val averageTop get() = cells.count { it.top > 0 }.let { b -> if (b <= 0) 0 else cells.sumOf { it.top.toInt() } / b }

        val averageLeft get() = cells.count { it.left > 0f }.let { b -> if (b <= 0) 0 else cells.sumOf { it.left.toInt() } / b }

        val averageWidth get() = cells.count { it.width > 0f }.let { b -> if (b <= 0) 0 else cells.sumOf { it.width.toInt() } / b }

        val averageHeight get() = cells.count { it.height > 0f }.let { b -> if (b <= 0) 0 else cells.sumOf { it.height.toInt() } / b }

        val averageSeq get() = cells.count { it.seq > 0 }.let { b -> if (b <= 0) 0 else cells.sumOf { it.seq } / b }

        /**
         * The average bounds of the column
         * */
        val averageRectangle get() = "$averageLeft $averageTop $averageWidth $averageHeight"

        val importance get() = calculateImportance()

        /**
         * For example, with 10 cells and 6 price-like, importance is 60. With exactly 5 price-like
         * cells, 5 is not above 5, so the number check runs instead. An empty column returns 0.
         */
        fun calculateImportance(): Int {
            // a column of mostly price-like text is 10 times as important
            val priceCount = cells.count { ScentStringUtils.isPriceLike(it.text) }
            if (priceCount > 0.5 * cells.size) {
                return 10 * priceCount
            }
            val numberCount = cells.count { ScentStringUtils.isNumberLike(it.text) }
            if (numberCount > 0.5 * cells.size) {
                return numberCount
            }

            return 0
        }

        /**
         * The screen number of the column is in
         * */
        val screen get() = (averageTop + screenHeight) / screenHeight

        val isConstant get() = allSame

        fun size(): Int = cells.size

        fun isEmpty() = cells.isEmpty()

        fun isNotEmpty() = cells.isNotEmpty()

        /**
         * Only constant columns can be worthless: either all blank, or with at least one existing
         * neighbour and every existing neighbour also constant. A lone constant column with
         * non-blank text and no neighbours is kept.
         */
        fun isWorthless(): Boolean {
            if (!allSame) {
                return false
            }

            // the whole column has nothing but null or blank text
            if (allNullOrBlank) {
                return true
            }

            // the first column, and the next column is constant too
            if (previous == null && next?.allSame == true) {
                return true
            }
            // the last column, and the previous column is constant too
            if (previous?.allSame == true && next == null) {
                return true
            }

            if (previous?.allSame == true && next?.allSame == true) {
                return true
            }

            return false
        }

        /**
         * Copies the current derived values, so later changes to cells do not reach the
         * description.
         */
        fun toColumnDescription() = ColumnDescription(prediction, label, screen, averageLeft, averageTop, averageWidth, averageHeight, cells.map { it.text })

        private fun calculateBlock(): Int {
            return cells.maxByOrNull { it.block }?.block ?: 0
        }

        // The order the column group to sort
        private fun calculateOrder(): Int {
            if (cells.isEmpty()) {
                // The empty column has the least priority since it contains nothing
                return Record.LAST_GROUP_ORDER
            }
            // The integer average truncates toward zero. Cells with labelOrder -1 and 0 give -1 /
            // 2 = 0, which counts as a label order. All -1 gives -1, which falls through.
            val labelOrder = if (alwaysFalse()) -1 else cells.sumOf { it.labelOrder } / cells.size
            val importance0 = importance
            // The priority is label order, then importance, then sequence, then position.
            // Importance orders are negative, so such columns sort before any non-negative order.
            return if (labelOrder >= 0) labelOrder
            else if (importance0 > 0) calculateImportanceOrder(importance0)
            else if (averageSeq > 0) averageSeq
            else calculateGeoOrder()
        }

        private fun calculateSeqOrder(): Int {
            return averageSeq
        }

        private fun calculateGeoOrder(): Int {
            // Top dominates and left breaks ties. For example, top 150 and left 30 give 150030.
            return averageTop * 1000 + averageLeft
        }

        private fun calculateImportanceOrder(importance0: Int): Int {
            // For example, importance 60 and averageSeq 12 give -60000 + 12 = -59988. Higher
            // importance yields a smaller order.
            return -importance0 * 1000 + calculateSeqOrder()
        }

        private fun calculateGeoOrder2(): Int {
            val positiveCount = cells.count { it.geoOrder > 0 }
            if (positiveCount == 0) {
                // The empty column has the least priority since it contains nothing
                return Record.LAST_GROUP_ORDER
            }
            // Evaluated left to right: the sum of all cells' geoOrder is divided by the count of
            // positive ones, then multiplied by the full cell count.
            return cells.sumOf { it.geoOrder } / positiveCount * cells.size
        }
    }

    data class ColumnDescription(
        val prediction: Int,
        val label: String,
        val screen: Int,
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
        val cells: List<String?>,
        val comment: String = ""
    )

    data class ContextualColumnDescription(
        val prediction: Int,
        val label: String,
        val screen: Int,
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int,
        val cells: List<String?>,
        val contextWindow: Int = 0,
        val cellContexts: MutableList<String> = mutableListOf<String>(),
        var comment: String = ""
    ) {
        /**
         * Compares cellContexts, not cells. An empty context list gives false.
         */
        val allSame: Boolean get() = cellContexts.distinct().size == 1

        /**
         * The check passes only if every cell is non-null and made only of ASCII-style digits. An
         * empty cell list gives true.
         */
        val isNumberLike get() = cells.all { v -> v != null && v.matches(Regex("\\d+")) }

        /**
         * True only when more than half of the cells are price-like. For example, 2 of 4 is not
         * enough, while 3 of 4 is. An empty list gives false.
         */
        val isPriceLike get(): Boolean {
            if (cells.any { isPriceLike0(it) }) {
                // if more than half of the cells are price like
                if (cells.count { isPriceLike0(it) } > 0.5 * cells.size) {
                    return true
                }
            }
            return false
        }

        /**
         * Needs a listed currency symbol and at least one digit anywhere in the text. "$12"
         * passes, while "USD 12" and "€" do not.
         */
        private fun isPriceLike0(text: String?): Boolean {
            if (text == null || text.isBlank()) return false

            // Regular expression to match common price formats
            val currencySymbols = Regex("[¥￥$€£₹₽]") // List of currency symbols

            // Check if the text contains a currency symbol and numbers
            return currencySymbols.containsMatchIn(text) && text.any { it.isDigit() }
        }
    }

    /**
     * A list of columns
     * */
    data class ColumnList(
        val columns: MutableList<Column> = mutableListOf(),
    ) {
        val size: Int get() = columns.size

        fun isEmpty() = columns.isEmpty()

        fun isNotEmpty() = columns.isNotEmpty()
    }

    data class RecordList(
        val records: MutableList<Record> = mutableListOf()
    ) {
        val size: Int get() = records.size

        fun isEmpty() = records.isEmpty()

        fun isNotEmpty() = records.isNotEmpty()

        fun add(record: Record) {
            records.add(record)
        }
    }

    /**
     * Pairs an MLResultTable filter with a string identifier.
     */
    data class BuilderStrategy(
        val filter: MLResultTable.Filter,
        val identifier: String
    )
}
