package ai.torrovo.scent.ml.semisupervised

import ai.torrovo.scent.ml.NodePoint

import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance

/**
 * Mutable settings. mustLink and cannotLink default to never returning true, so they constrain
 * nothing until replaced.
 */
class SKMOptions(
        var enableMustLinks: Boolean = false,
        var enableCannotLinks: Boolean = false,
        var capacity: Int = Int.MAX_VALUE,
        var constraintViolationPolicy: ConstraintViolationPolicy = ConstraintViolationPolicy.DECAY,

        var polysemous: Boolean = false,
        /**
         * If mustLink(a, b) returns true, then a and b must in the same cluster
         * */
        val mustLink: (NodePoint, NodePoint) -> Boolean = { _, _ -> false },
        /**
         * If cannotLink(a, b) returns true, then a and b should not in the same cluster
         * */
        val cannotLink: (NodePoint, NodePoint) -> Boolean = { _, _ -> false },

        var maxEpochs: Int = 20,

        var maxDepth: Int = 2,

        var nGram: Int = 4,

        val measure: DistanceMeasure = EuclideanDistance()
) {
    companion object {
        /**
         * One shared instance whose var fields can be changed, which affects every caller using
         * default.
         */
        val default = SKMOptions()
    }
}
