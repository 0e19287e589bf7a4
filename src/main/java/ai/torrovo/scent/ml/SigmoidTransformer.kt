/*
 * Passes every coordinate of a NodePoint through the logistic sigmoid in place, squashing each
 * into the range 0 to 1, and returns that same object.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.common.math.vectors.set

import org.apache.commons.math3.analysis.function.Sigmoid

class SigmoidTransformer(verbose: Boolean = false) : FeatureTransformer(verbose = verbose) {
    val f = Sigmoid()

    override fun transform(x: NodePoint): NodePoint {
        (0 until x.dataRef.size).forEach { j ->
            x[j] = f.value(x[j])
        }
        return x
    }
}
