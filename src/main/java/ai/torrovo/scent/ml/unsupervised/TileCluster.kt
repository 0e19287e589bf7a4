package ai.torrovo.scent.ml.unsupervised

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.isImage
import ai.torrovo.pulsar.dom.nodes.node.ext.mlLabels
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.scent.dom.nodes.node.ext.geoOrder
import ai.torrovo.scent.dom.nodes.node.ext.ownerComponent
import ai.torrovo.scent.dom.nodes.node.ext.pid
import ai.torrovo.scent.entities.ConfuseMatrix
import ai.torrovo.scent.ml.NodePoint
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.ml.distance.DistanceMeasure
import org.apache.commons.math3.ml.distance.EuclideanDistance
import org.jsoup.nodes.Element

/**
 * A cluster of tiles (short texts and images) across the documents: a candidate field, one column of a page table.
 *
 * A page is expected to hold one point of a field, so the confuse matrix counts, over the documents of the corpus,
 * the pages with a point (tp), the extra points on a page (fp) and the pages without a point (fn).
 * */
open class TileCluster(
    centroid: RealVector,
    seed: NodePoint,
    label: Int = 0,
    measure: DistanceMeasure = EuclideanDistance()
) : NodeCluster(centroid, seed, label, measure) {

    override val components: List<Element> get() = points.mapNotNull { it.node.ownerComponent }.distinct()

    /**
     * The points of each page, by page id.
     * */
    val pagePoints: Map<Int, List<NodePoint>> get() = points.groupBy { it.node.pid }

    /**
     * The distinct node names of the points.
     * */
    val names: Set<String> get() = points.mapTo(sortedSetOf()) { it.node.name }

    /**
     * The most frequent manual label of the points, or blank.
     * */
    var mlLabel = ""
        private set
    var confuseMatrix = ConfuseMatrix()
        private set

    var isConstant = false
        private set
    var isInt = false
        private set
    var isFloat = false
        private set
    var isNumeric = false
        private set
    var isNumericLike = false
        private set
    var isMoneyLike = false
        private set
    /** Most points are blank: their content is loaded lazily */
    var isLazy = false
        private set
    var isImage = false
        private set

    /**
     * Columns are ordered by the mean geometric order of their points: top to bottom, then left to right.
     * */
    override val order: Double get() = if (points.isEmpty()) 0.0 else points.sumOf { it.node.geoOrder } / points.size

    override fun estimate() {
        super.estimate()
        if (points.isEmpty()) return

        val numPages = if (documents.isNotEmpty()) documents.size else numDocuments
        val covered = pagePoints.size
        val tp = covered
        val fp = points.size - covered
        val fn = (numPages - covered).coerceAtLeast(0)
        confuseMatrix = ConfuseMatrix.estimate(tp = tp, fp = fp, fn = fn)
        score = confuseMatrix.f1

        val labels = Frequency<String>()
        points.forEach { p -> p.node.mlLabels.forEach { labels.add(it) } }
        mlLabel = if (labels.isEmpty()) "" else labels.mode.toString()

        val texts = points.map { it.node.cleanText.trim() }
        isConstant = points.size > 1 && texts.distinct().size == 1
        isImage = majority { it.node.isImage }
        isLazy = !isImage && majorityOf(texts) { it.isBlank() }
        isInt = majorityOf(texts) { INT.matches(it.replace(",", "")) }
        isFloat = majorityOf(texts) { FLOAT.matches(it.replace(",", "")) }
        isNumeric = majorityOf(texts) { val s = it.replace(",", ""); INT.matches(s) || FLOAT.matches(s) }
        isMoneyLike = majorityOf(texts) { MONEY.containsMatchIn(it) && it.length <= 30 }
        isNumericLike = majorityOf(texts) { NUMBER.containsMatchIn(it) && it.length <= 30 }
    }

    private fun majority(predicate: (NodePoint) -> Boolean) = points.count(predicate) * 2 > points.size

    private fun majorityOf(texts: List<String>, predicate: (String) -> Boolean) = texts.count(predicate) * 2 > texts.size

    companion object {
        private val INT = Regex("[-+]?\\d+")
        private val FLOAT = Regex("[-+]?\\d*\\.\\d+")
        private val NUMBER = Regex("\\d+(\\.\\d+)?")
        private val MONEY = Regex("([$¥€£￥]\\s*\\d)|(\\d\\s*(元|USD|EUR|RMB))")
    }
}
