package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.scent.dom.HarvestOptions
import org.jsoup.nodes.Element

/**
 * Clusters found by one clustering run.
 * */
open class NodeClusterGroup<T : NodeCluster>(
    val name: String,
    val clusters: List<T>,
    val options: HarvestOptions
) {
    val size get() = clusters.size

    /**
     * The sum of the cluster scores.
     * */
    open val score: Double get() = clusters.sumOf { it.score }

    /**
     * The distinct components the points of all clusters belong to.
     * */
    val components: List<Element> get() = clusters.flatMap { it.components }.distinct()

    val sampleComponent: Element? get() = components.firstOrNull()

    fun isEmpty() = clusters.isEmpty()

    fun isNotEmpty() = clusters.isNotEmpty()

    open fun filter(predicate: (T) -> Boolean): NodeClusterGroup<T> {
        return NodeClusterGroup(name, clusters.filter(predicate), options)
    }

    override fun toString() = "$name(${clusters.size} clusters)"
}
