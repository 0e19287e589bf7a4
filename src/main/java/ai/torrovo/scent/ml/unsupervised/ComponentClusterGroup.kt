/*
 * Groups component clusters with the visual documents they came from, and offers filtering and
 * outlier removal. The public constructor attaches the shared document list to every cluster. The
 * private one passes no documents, so derived groups keep whatever documents their clusters
 * already hold.
 */
package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.pulsar.common.math.getOutlierInnerFence
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.features.defined.LEFT
import ai.torrovo.pulsar.dom.features.defined.TN
import ai.torrovo.pulsar.dom.features.defined.TOP
import ai.torrovo.pulsar.dom.features.defined.WIDTH
import ai.torrovo.scent.analysis.corpus.VisualDocument
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.ml.NodePoint

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics

class ComponentClusterGroup(
        name: String,
        clusters: List<ComponentCluster>,
        private val documents: List<VisualDocument>,
        options: HarvestOptions
): NodeClusterGroup<ComponentCluster>(name, clusters, options) {
    companion object {
        val empty = ComponentClusterGroup("", listOf(), HarvestOptions.UNSAFE)
    }

    private constructor(name: String, clusters: List<ComponentCluster>, options: HarvestOptions):
            this(name, clusters, listOf(), options)

    init {
        // attach all documents to every cluster
        if (documents.isNotEmpty()) {
            clusters.forEach {
                it.documents = documents
            }
        }
    }

    /**
     * Builds a new group over the same cluster objects, without attaching the documents again.
     */
    override fun filter(predicate: (ComponentCluster) -> Boolean): ComponentClusterGroup {
        val list = clusters.filter(predicate)
        return ComponentClusterGroup(name, list, options)
    }

    fun removeOutliers(): ComponentClusterGroup {
        val outliers = LinkedHashSet<NodePoint>()
        // The set is cleared for each cluster, so a cluster loses only its own points. A point
        // that falls outside the fences on any of the four features is removed.
        clusters.forEach { cluster ->
            outliers.clear()
            intArrayOf(TOP, LEFT, WIDTH, TN).forEach { k ->
                val ds = DescriptiveStatistics()
                cluster.points.forEach { ds.addValue(it.unmodifiedFeatures[k]) }
                val (inner, outer) = ds.getOutlierInnerFence()
                cluster.points.forEach { if (it.unmodifiedFeatures[k] < inner || it.unmodifiedFeatures[k] > outer) outliers.add(it) }
            }
            // Removes the outliers from the shared cluster objects in place, so the source group
            // sees the removal too.
            cluster.points.removeAll(outliers)
        }
        // Clusters left empty are dropped from the new group only.
        val list = clusters.filter { it.isNotEmpty() }
        return ComponentClusterGroup(name, list, options)
    }
}
