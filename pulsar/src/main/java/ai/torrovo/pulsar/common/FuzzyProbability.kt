package ai.torrovo.pulsar.common

/**
 * A probability told in words; each level covers [floor, ceiling).
 * */
enum class FuzzyProbability(val floor: Double, val ceiling: Double) {
    VERY_UNLIKELY(0.0, 0.2),
    UNLIKELY(0.2, 0.4),
    MAYBE(0.4, 0.6),
    LIKELY(0.6, 0.8),
    VERY_LIKELY(0.8, 0.95),
    MUST_BE(0.95, 1.01);

    fun floor() = floor

    companion object {
        fun maybe(p: Double) = p >= MAYBE.floor

        fun veryLikely(p: Double) = p >= VERY_LIKELY.floor
    }
}
