package ai.torrovo.pulsar.common

/**
 * A score made of several integer factors, compared factor by factor: the first factor matters
 * most, later factors break ties.
 * */
class ScoreVector(val dimension: Int, val values: List<Int>) : Comparable<ScoreVector> {
    init {
        require(values.size == dimension) { "Expect $dimension values, actual ${values.size}" }
    }

    constructor(dimension: String, vararg values: Int) : this(dimension.toInt(), values.toList())

    override fun compareTo(other: ScoreVector): Int {
        for (i in 0 until minOf(dimension, other.dimension)) {
            val r = values[i].compareTo(other.values[i])
            if (r != 0) return r
        }
        return dimension.compareTo(other.dimension)
    }

    override fun equals(other: Any?) = other is ScoreVector && values == other.values

    override fun hashCode() = values.hashCode()

    override fun toString() = values.joinToString(",", "(", ")")

    companion object {
        val ZERO = ScoreVector(0, listOf())

        /**
         * The factors of [a] followed by those of [b].
         * */
        fun combine(a: ScoreVector, b: ScoreVector) = ScoreVector(a.dimension + b.dimension, a.values + b.values)
    }
}
