/*
 * Holds confusion counts under a Spring Data id; accumulate merges others in, and estimate must
 * run after the last merge because the derived metrics are not kept up to date.
 */
package ai.torrovo.scent.entities

import org.springframework.data.annotation.Id

data class ConfuseMatrix(
        var tp: Int = 0,
        var fp: Int = 0,
        var fn: Int = 0,
        var tn: Int = 0
) {
    @Id
    var id: String? = null

    @Transient
    var n = 0

    @Transient
    var precision = 0.0

    @Transient
    var recall = 0.0

    @Transient
    var f1 = 0.0

    init {
        // n becomes 1 at construction, so it counts the matrices merged into this one.
        n++
    }

    fun accumulate(other: ConfuseMatrix): ConfuseMatrix {
        n += 1
        tp += other.tp
        fp += other.fp
        fn += other.fn
        tn += other.tn
        return this
    }

    fun estimate(): ConfuseMatrix {
        // Smoothing avoids division by zero; e.g. tp=8, fp=2 gives precision 8/10.001≈0.7999, and
        // all-zero counts give 0.
        val smooth = 0.001
        precision = tp / (smooth + tp + fp)
        recall = tp / (smooth + tp + fn)
        f1 = 2 * precision * recall / (smooth + precision + recall)
        return this
    }

    override fun toString(): String {
        return String.format("tp: %d fp: %d fn: %d tn: %d microR: %4.4f, accuracy: %4.4f, microF1: %4.2f",
                tp, fp, fn, tn, recall, precision, f1
        )
    }

    companion object {
        fun estimate(tp: Int = 0, fp: Int = 0, fn: Int = 0, tn: Int = 0): ConfuseMatrix {
            return ConfuseMatrix(tp, fp, fn, tn).estimate()
        }
    }
}
