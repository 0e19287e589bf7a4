package ai.torrovo.scent.ml.unsupervised

/**
 * Information retrieval counts: [expected] relevant items, [retrieved] items returned, [hit] of them relevant.
 * */
class IRMetric(val expected: Int) {
    var retrieved = 0
    var hit = 0

    val precision get() = if (retrieved == 0) 0.0 else 1.0 * hit / retrieved
    val recall get() = if (expected == 0) 0.0 else 1.0 * hit / expected
    val f1 get() = if (precision + recall == 0.0) 0.0 else 2 * precision * recall / (precision + recall)

    override fun toString(): String {
        return String.format("expected: %d retrieved: %d hit: %d precision: %.4f recall: %.4f f1: %.4f",
            expected, retrieved, hit, precision, recall, f1)
    }
}
