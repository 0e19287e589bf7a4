/*
 * Builds one Silhouette per inspector of a ClusterTaskDiagnotor, computes each, and prints their
 * per-point coefficients; show only prints what compute has already added, and a second compute
 * call appends another full set.
 */
package ai.torrovo.scent.analysis.diagnosis

class Silhouettes(val clusterTaskDiagnotor: ClusterTaskDiagnotor) {
    private val clusters = clusterTaskDiagnotor.clusterGroup.clusters
    private val k = clusters.size
    val silhouettes = ArrayList<Silhouette>()

    fun compute() {
        // There is one Silhouette per inspector, so list positions follow inspector order.
        clusterTaskDiagnotor.inspectors.forEachIndexed { i, interpreter ->
            val silhouette = Silhouette(interpreter, clusterTaskDiagnotor)
            silhouette.compute()
            silhouettes.add(silhouette)
        }
    }

    fun show() {
        println("Cluster silhouette coefficients:")
        silhouettes.forEachIndexed { i, silhouette ->
            val it = silhouette.silhouettes.joinToString (transform = { "\t" + it })
            // joinToString keeps its default ", " separator, so coefficients 0.5 and 0.2 in the
            // first silhouette print as "0.", a tab, then "\t0.5, \t0.2".
            println("$i.\t$it")
        }
        println()
    }
}
