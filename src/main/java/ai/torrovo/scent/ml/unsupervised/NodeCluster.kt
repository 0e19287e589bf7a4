package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.scent.analysis.corpus.VisualDocument
import ai.torrovo.scent.dom.nodes.HyperPath
import ai.torrovo.scent.dom.nodes.HyperPathBuilder
import ai.torrovo.scent.ml.NodePoint
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance
import org.jsoup.nodes.Element

/**
 * A cluster of DOM nodes across the documents of a corpus.
 * */
open class NodeCluster(
    centroid: RealVector,
    seed: NodePoint,
    label: Int = 0,
    override val measure: DistanceMeasure = EuclideanDistance()
) : SeedSensitiveCluster(centroid, seed, label), Measurable {
    /**
     * The documents the points come from.
     * */
    var documents: List<VisualDocument> = listOf()

    /**
     * The elements the points belong to: here the point elements themselves.
     * */
    open val components: List<Element> get() = points.mapNotNull { it.node as? Element }.distinct()

    private var hyperPath0: HyperPath? = null

    /**
     * The path that selects the points, built on first use after each [estimate].
     * */
    val hyperPath: HyperPath
        get() = hyperPath0 ?: HyperPathBuilder(points.map { it.node }).build().also { hyperPath0 = it }

    /**
     * The number of distinct documents the points come from.
     * */
    val numDocuments get() = points.mapTo(HashSet()) { it.node.ownerDocument() }.size

    /**
     * Update the measures of this cluster after the points changed: the distortion (mean squared distance of the
     * points to the centroid), the distance of each point to the centroid and the score (the share of the
     * documents the points cover).
     * */
    open fun estimate() {
        hyperPath0 = null
        if (points.isEmpty()) {
            distortion = 0.0
            score = 0.0
            return
        }

        points.forEach { it.centroidDistance = distance(it, centroid) }
        distortion = points.sumOf { it.centroidDistance * it.centroidDistance } / points.size
        val numAllDocuments = documents.size.takeIf { it > 0 } ?: numDocuments
        score = 1.0 * numDocuments / numAllDocuments
    }
}
