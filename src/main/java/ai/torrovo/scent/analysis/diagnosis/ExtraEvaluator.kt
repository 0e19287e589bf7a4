/*
 * Scores a clustering against reference labels by pair counting. Each pair of points inside one
 * cluster is classed by whether the two points share the "predicatedLabel" variable and whether
 * they share "label". The four totals feed jc, fmi and ri, which read the totals each time they
 * are accessed, so compute must run first.
 */
package ai.torrovo.scent.analysis.diagnosis

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.unsupervised.Cluster

import org.apache.commons.math3.util.FastMath

class ExtraEvaluator(val clusters: List<Cluster<NodePoint>>) {
    private val _ss = ArrayList<Pair<NodePoint, NodePoint>>()
    private val _sd = ArrayList<Pair<NodePoint, NodePoint>>()
    private val _ds = ArrayList<Pair<NodePoint, NodePoint>>()
    private val _dd = ArrayList<Pair<NodePoint, NodePoint>>()

    /**
     * The first letter records a same or different predicted label and the second a same or
     * different reference label; compute never resets these, so a second call adds onto the
     * earlier totals.
     */
    private var ss = 0
    private var sd = 0
    private var ds = 0
    private var dd = 0

    /**
     * For example, ss=3, sd=1, ds=1, dd=5 gives jc 0.6, fmi 3/sqrt(16)=0.75 and ri 0.8; with no
     * pairs counted, each index is NaN.
     */
    val jc get() = 1.0 * ss / (ss + sd + ds)
    val fmi get() = ss / FastMath.sqrt(1.0 * (ss + sd) * (ss + ds))
    val ri get() = 1.0 * (ss + dd) / (ss + sd + ds + dd)

    fun compute() {
        computeContingencyTable()
    }

    private fun computeContingencyTable() {
        clusters.forEach { cluster ->
            val size = cluster.points.size
            for (i in 0 until size) {
                for (j in 0 until size) {
                    // Requiring i < j visits each unordered pair once and skips pairing a point
                    // with itself.
                    if (i < j) {
                        val xi = cluster.points[i]
                        val xj = cluster.points[j]
                        val pair = xi to xj

                        // A missing or non-Int value becomes null, and two nulls compare equal, so
                        // such a pair counts as sharing that label.
                        val pi = xi.node.extension.variables["predicatedLabel"] as? Int
                        val pj = xj.node.extension.variables["predicatedLabel"] as? Int
                        val ri = xi.node.extension.variables["label"] as? Int
                        val rj = xj.node.extension.variables["label"] as? Int

                        if (pi == pj && ri == rj) {
                            ++ss
                            _ss.add(pair)
                        } else if (pi == pj && ri != rj) {
                            ++sd
                            _sd.add(pair)
                        } else if (pi != pj && ri == rj) {
                            ++ds
                            _ds.add(pair)
                        } else if (pi != pj && ri != rj) {
                            ++dd
                            _dd.add(pair)
                        }
                    }
                }
            }
        }
    }
}
