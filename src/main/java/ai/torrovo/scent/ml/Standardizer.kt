package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.common.math.vectors.set

import org.apache.commons.math3.linear.ArrayRealVector
import org.apache.commons.math3.util.Precision

open class Standardizer : FeatureTransformer() {

    private lateinit var mu: ArrayRealVector
    private lateinit var std: ArrayRealVector

    /**
     * Must run before transform, or the uninitialized mu and std throw.
     */
    override fun fit(xs: List<NodePoint>) {
        mu = colMeans2(xs)
        std = colSds(xs)

        // The standard deviation of a constant column is zero,
        // set it to 1 to avoid dividing by zero
        (0 until std.dataRef.size).forEach { j ->
            if (Precision.equals(std[j], 0.0, 1.0e-9)) {
                std[j] = 1.0
            }
        }
    }

    /**
     * Changes x in place. For example, value 5 with mean 3 and deviation 2 becomes 1.0.
     */
    override fun transform(x: NodePoint): NodePoint {
        (0 until x.dataRef.size).forEach { j ->
            x[j] = (x[j] - mu[j]) / std[j]
        }
        return x
    }
}
