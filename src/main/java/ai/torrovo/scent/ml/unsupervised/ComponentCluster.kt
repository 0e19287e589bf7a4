/*
 * A node cluster whose estimate only runs the inherited estimate and adds nothing.
 */
package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.scent.ml.NodePoint

import org.apache.commons.math3.linear.RealVector

open class ComponentCluster(
        centroid: RealVector,
        seed: NodePoint,
        label: Int = 0
): NodeCluster(centroid, seed, label) {

    override fun estimate() {
        super.estimate()
    }
}
