/*
 * Maps a value to the index of its interval among sorted split points padded with ±1e10; without
 * splits it returns values unchanged.
 */
package ai.torrovo.scent.ml

class BucketBundle(val key: Int, splits: Iterable<Int>? = null) {
    private val sortedSplits: DoubleArray? = splits?.let { makeSplits(it) }
    val isIdentity = sortedSplits == null

    fun map(value: Double): Double {
        if (sortedSplits == null) return value

        val pos = sortedSplits.binarySearch(value)
        // A miss yields insertion point minus one: splits 3,7 give [-1e10,3,7,1e10], so 5 maps to
        // 1.
        return if (pos < 0) (-pos - 2).toDouble() else pos.toDouble()
    }

    private fun makeSplits(splits: Iterable<Int>): DoubleArray {
        // the outer bounds are always present
        return splits.mapTo(mutableSetOf(-1e10, 1e10)) { it.toDouble() }.toDoubleArray().sortedArray()
    }

    override fun toString(): String {
        return sortedSplits?.joinToString("") { String.format("%10.2f", it) } ?: "null"
    }
}
