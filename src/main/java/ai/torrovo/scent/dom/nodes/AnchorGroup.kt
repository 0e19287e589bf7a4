/*
 * Builds a tree of navigation anchor groups, where each node holds a label, its anchors and an
 * optional parent and component. A chain of AnchorPartitioner objects fills children recursively,
 * and the tree is then read back as leaves or as a flat list. Values held through usfLazy turn URL
 * path segments into folds, a segment frequency dictionary and AnchorSpec objects, which feed the
 * pairwise edit-distance distortion. Component and vision scores decide the order of groups in
 * compareTo and in the tabular reports.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.ScoreVector
import ai.torrovo.pulsar.common.sql.ResultSetFormatter
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.dom.nodes.node.ext.canonicalName
import ai.torrovo.pulsar.dom.nodes.node.ext.isImageAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.scent.dom.nodes.node.ext.estimatedLeft
import ai.torrovo.scent.dom.nodes.node.ext.sqrtArea
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.lang3.StringUtils
import org.apache.commons.text.similarity.EditDistance
import org.apache.commons.text.similarity.LevenshteinDistance
import org.h2.tools.SimpleResultSet
import org.h2.value.DataType
import org.h2.value.Value
import org.nield.kotlinstatistics.standardDeviation
import java.net.URL
import java.util.SortedSet
import java.util.TreeSet

/**
 * When no component is passed, it takes the parent's component at construction, so every group in
 * a subtree shares the root's component by default.
 */
class AnchorGroup(
    val label: String,
    val anchors: List<NavigateAnchor>,
    val parent: AnchorGroup? = null,
    val component: NavigateComponent? = parent?.component
): Comparable<AnchorGroup> {
    /**
     * The id is the MD5 hex of the label path, so two groups with the same chain of labels get the
     * same id.
     */
    val id by usfLazy { DigestUtils.md5Hex(path) }
    /**
     * The actual path, not necessary to start from the component root
     * */
    val path by usfLazy { pathOf() }
    /**
     * The children groups: > 0 only if the group has been partitioned
     * If the number of the children is zero, then it's a leaf node
     * */
    val children = mutableListOf<AnchorGroup>()
    /**
     * All URLs
     * */
    val urls: SortedSet<URL> by usfLazy {
        // The TreeSet sorts the URLs and drops duplicates, so urls can hold fewer entries than
        // size.
        anchors.mapTo(TreeSet()) { it.url }
    }

    val urlStrings: SortedSet<String> by usfLazy {
        anchors.mapTo(TreeSet()) { it.href }
    }

    /**
     * totalDistortion uses this edit distance to compare anchor identities.
     */
    var measure: EditDistance<Int> = LevenshteinDistance()

    /**
     * Each anchor maps to its non-empty URL path segments of at most 20 characters, e.g.
     * "/news/2020/article-about-local-elections" gives ["news", "2020"].
     */
    val folds by usfLazy { splitFolds() }

    /**
     * Counts every segment across all anchors, so a segment shared by many anchors gets a high
     * frequency.
     */
    val dictionary by usfLazy { Frequency<String>().also { dict -> folds.values.forEach { dict.addAll(it) } } }

    val anchorSpecs by usfLazy { anchors.map { AnchorSpec(it, folds[it] ?: listOf(), dictionary, this) } }

    /**
     * The sum over unordered pairs is divided by size squared, e.g. 3 anchors with pair distances
     * 2, 4 and 6 give 12 / 9 ≈ 1.33. An empty group gives 0.0 / 0, which is NaN.
     */
    val distortion by usfLazy { totalDistortion() / size / size }

    val size get() = anchors.size
    val isEmpty get() = anchors.isEmpty()
    val isNotEmpty get() = anchors.isNotEmpty()
    val hasParent get() = parent != null
    val isRoot get() = !hasParent
    val isLeaf get() = children.isEmpty()
    /**
     * The depth of this node in the [children] tree
     * If the [parent] is null, then this is the root node
     * */
    val depth: Int get() = parent?.run { 1 + depth } ?: 1
    /**
     * The component score
     * */
    val cscore get() = component?.score ?: ScoreVector.ZERO
    /**
     * The similarity score
     * */
    val sscore get() = similarity()
    /**
     * The vision check score
     * */
    val vscore get() = visionScore()
    /**
     * The total score
     * */
    val score get() = ScoreVector.combine(cscore, vscore)

    /**
     * Pre-order: this group comes first, then each child's subtree in turn.
     */
    fun flatten(): List<AnchorGroup> {
        return mutableListOf(this).also { result -> children.forEach { child -> result.addAll(child.flatten()) } }
    }

    fun leafNodes(): List<AnchorGroup> {
        val nodes = mutableListOf<AnchorGroup>()
        collectLeafNodesTo(nodes)
        return nodes
    }

    /**
     * The partitioner fills children, then its successor partitions each child. Recursion stops at
     * a partitioner whose nextPartitioner is null.
     */
    fun partitionBy(partitioner: AnchorPartitioner) {
        partitioner.partitionTo(this, children)
        partitioner.nextPartitioner?.let { nextPartitioner ->
            children.forEach { it.partitionBy(nextPartitioner) }
        }
    }

    private fun splitFolds(): Map<NavigateAnchor, List<String>> {
        return anchors.associateWith { it.url.path.split("/").filter { it.length in 1..20 } }
    }

    /**
     * Walks up through the parents and inserts each label at the front, so the root label comes
     * first, e.g. "Root > News > Sports".
     */
    private fun pathOf(): String {
        val l = mutableListOf<String>()
        l.add(label)
        var p = parent
        while (p != null) {
            l.add(0, p.label)
            p = p.parent
        }

        return l.joinToString(separator = " > ") { it }
    }

    private fun similarity(): ScoreVector {
        // Caps the size factor at 10, so any group of 10 or more anchors ties on this factor.
        val sz = if (size >= 10) 10 else size
        val lengthStd = urlStrings.map { it.length }.standardDeviation().toInt()
        val sqrtAreaStd = anchors.map { it.anchor.sqrtArea }.standardDeviation().toInt()
        val widthStd = anchors.map { it.anchor.width }.standardDeviation().toInt()

        // Each standard deviation is truncated before summing. With 15 anchors and deviations 3.7,
        // 5.2 and 8.9, this gives 16 and factors [10, -16, 777].
        val std =  lengthStd + sqrtAreaStd + widthStd
        val factors = listOf(sz, -std, 777)
        return ScoreVector(factors.size, factors)
    }

    private fun visionScore(): ScoreVector {
        if (anchors.isEmpty()) {
            return ScoreVector.ZERO
        }

        var sqrtArea = anchors.map { it.anchor.sqrtArea }.average().toInt()
        // Only the first anchor decides whether the group is treated as image anchors.
        if (anchors.first().anchor.isImageAnchor) {
            // Anchors without child nodes are skipped, so the average covers only anchors that
            // have children.
            val largest = anchors.mapNotNull { it.anchor.children().maxByOrNull { it.sqrtArea } }
            val sqrtArea2 = largest.map { it.sqrtArea }.average().toInt()
            if (sqrtArea2 > sqrtArea) {
                sqrtArea = sqrtArea2
            }
        }

        val left = anchors.map { it.anchor.estimatedLeft }.average().toInt()
        // Integer division rounds the area down to tens and the left edge to hundreds, e.g. area
        // 137 becomes 130 and left 245 becomes -200.
        val factors = listOf(
            sqrtArea / 10 * 10,
            -left / 100 * 100,
            666
        )
        return ScoreVector(factors.size, factors)
    }

    /**
     * Print the information of all children
     * */
    fun toReport(prefix: String = "", postfix: String = ""): String {
        // Lists only the direct children, numbered from 1 in list order.
        val rs = SimpleResultSet()
        val columns = arrayOf(" ", "Display", "Children", "Score", "Distort")
        columns.forEach { rs.addColumn(it, DataType.convertTypeToSQLType(Value.STRING), 0, 0) }
        children.forEachIndexed { i, group ->
            rs.addRow(
                1 + i,
                group.label,
                group.children.size,
                group.score,
                group.distortion
            )
        }

        return StringBuilder().appendLine(prefix)
            .append(ResultSetFormatter(rs).toString())
            .append(postfix).toString()
    }

    private fun totalDistortion(): Double {
        var distortion = 0.0
        // Only pairs with j > i are counted, so n anchors need n(n-1)/2 distance calls.
        anchorSpecs.forEachIndexed { i, u1 ->
            anchorSpecs.forEachIndexed { j, u2 ->
                if (j > i) {
                    distortion += measure.apply(u1.identity, u2.identity)
                }
            }
        }
        return distortion
    }

    private fun collectLeafNodesTo(nodes: MutableList<AnchorGroup>) {
        if (isLeaf) {
            nodes.add(this)
        } else {
            children.forEach { it.collectLeafNodesTo(nodes) }
        }
    }

    /**
     * The score combines only cscore and vscore, so the similarity score plays no part in
     * ordering.
     */
    override fun compareTo(other: AnchorGroup): Int {
        return score.compareTo(other.score)
    }

    companion object {
        val EMPTY = AnchorGroup("", listOf())

        fun toResultSet(anchorGroups: Iterable<AnchorGroup>): SimpleResultSet {
            // A result set for debugging and analyzing
            val rs = ResultSets.newSimpleResultSet()
            // Column width factor
            val factor = 1
            val columns = arrayOf(" ", "Id", "Label", "Component", "Dep", "Anchors", "LenStd", "Score", "Distort", "Path")
            ResultSets.addColumns(rs, *columns)
            // Each group brings its whole subtree, so a group passed together with its ancestor
            // appears twice.
            val flat = anchorGroups.flatMap { it.flatten() }
            val sortedList = flat.sortedByDescending { it.score }
            // Groups without a component element are skipped, but the index still advances, so row
            // numbers can have gaps.
            sortedList.forEachIndexed { i, group ->
                val e = group.component?.element ?: return@forEachIndexed
                val name = StringUtils.abbreviateMiddle(e.canonicalName, "..", 40)
                val label = StringUtils.abbreviateMiddle(group.label, "..", 30 * factor)
                val lengthStd = group.urlStrings.map { it.length }.standardDeviation().toInt()
                val score = "%s".format(group.score.toString())
                val distortion = "%.4f".format(group.distortion)
                rs.addRow(1 + i, group.id, label, name, group.depth, group.size, lengthStd, score, distortion, group.path)
            }

            return rs
        }
    }
}
