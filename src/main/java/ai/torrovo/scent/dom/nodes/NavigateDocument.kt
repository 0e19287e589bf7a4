/*
 * Finds navigation-like regions in a rendered document and turns the links inside them into anchor
 * groups. partition runs a fixed sequence of steps. Gallery elements become components first.
 * Visible elements are then indexed by horizontal position. Runs of vertically stacked frames or
 * anchors that share a left edge are wrapped in a common ancestor, which becomes a component. Each
 * component is analyzed, and its anchors are grouped and partitioned. The steps share the two
 * indexers and the components set, and each step reads what the earlier ones filled in, so the
 * order matters.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.math.geometric.str
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.findFirstAncestor
import ai.torrovo.pulsar.dom.nodes.forEachElement
import ai.torrovo.pulsar.dom.nodes.nodePositionComparator
import ai.torrovo.pulsar.dom.nodes.node.ext.area
import ai.torrovo.pulsar.dom.nodes.node.ext.canonicalName
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.isHidden
import ai.torrovo.pulsar.dom.nodes.node.ext.isInitialized
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.location
import ai.torrovo.pulsar.dom.nodes.node.ext.numChildren
import ai.torrovo.pulsar.dom.nodes.node.ext.parentElement
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import ai.torrovo.pulsar.dom.nodes.node.ext.y2
import ai.torrovo.pulsar.dom.select.ElementTraversor
import ai.torrovo.scent.dom.CalculatorUtils
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.node.ext.A_GALLERY
import ai.torrovo.scent.dom.nodes.node.ext.alignedLeft
import ai.torrovo.scent.dom.nodes.node.ext.checkIsGalleryLike
import ai.torrovo.scent.dom.nodes.node.ext.checkIsNavigateLike
import ai.torrovo.scent.dom.nodes.node.ext.estimatedLeft
import ai.torrovo.scent.dom.nodes.node.ext.isGalleryLike
import ai.torrovo.scent.dom.nodes.node.ext.isNavigateFrameLike
import ai.torrovo.scent.dom.nodes.node.ext.navigateComponent
import ai.torrovo.scent.dom.nodes.node.ext.navigateDocument
import ai.torrovo.scent.dom.nodes.node.ext.nthScreen
import com.google.common.collect.TreeMultimap
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor
import org.perf4j.slf4j.Slf4JStopWatch
import org.slf4j.LoggerFactory
import java.util.TreeSet

class NavigateDocument(val featuredDocument: FeaturedDocument) {
    val log = LoggerFactory.getLogger(NavigateDocument::class.java)!!

    /**
     * The document gets a back-reference to this object as part of construction, before any other
     * field is set.
     */
    val document = featuredDocument.document.also { it.navigateDocument = this }
    val location = document.location
    val body = featuredDocument.body
    /**
     * The body height is the starting cap on how tall an ancestor may be when it is accepted as
     * the envelope of a run of nodes.
     */
    val maximumNavigateHeight = body.height
    /**
     * A run needs at least this many frames or anchors to be searched at all.
     */
    val minimalNavigateFrames = 10

    /**
     * The stop watch exists only when debug logging is on, so every timing call is null-safe and
     * costs nothing otherwise.
     */
    private val stopWatch = if (log.isDebugEnabled) Slf4JStopWatch() else null

    /**
     * Keys encode a frame's width and its left edge. Values are sorted by top, so each key yields
     * its frames from top to bottom. Elements under one key that have an equal top compare as
     * equal and are kept only once.
     */
    val frameLeftIndexer = TreeMultimap.create<Int, Element>(Comparator.naturalOrder(), Comparator.comparing { it.top })
    /**
     * Keys are anchor alignedLeft values. Values are sorted by top, as in frameLeftIndexer.
     */
    val anchorLeftIndexer = TreeMultimap.create<Int, Element>(Comparator.naturalOrder(), Comparator.comparing { it.top })

    /**
     * Ordered by descending element area, so the first entry is the largest component; equal areas
     * are ordered by element position, so another element's component of the same area is added.
     */
    val components = TreeSet(compareByDescending<NavigateComponent> { it.element.area }.thenBy(nodePositionComparator) { it.element })

    /**
     * The anchor groups extracted from [components]
     * */
    val anchorGroups = mutableListOf<AnchorGroup>()

    val isNavigatePageLike get() = checkIsNavigatePageLike()

    /**
     * Galleries must enter components before the frame search, and the indexers must be filled
     * before findComponents reads them. analyze runs on every component before the anchor grouping
     * step.
     */
    fun partition(options: HarvestOptions) {
        stopWatch?.start("partition")

        findGalleries().also { stopWatch?.lap("findGalleries") }

        calculateNavigateFrameEdges().also { stopWatch?.lap("calculateNavigateFrameEdges") }
        findComponents().also { stopWatch?.lap("findComponents") }
        components.forEach { it.analyze() }.also { stopWatch?.lap("analyze") }
        partitionAnchorGroups(options).also { stopWatch?.stop("partitionAnchorGroups") }
    }

    fun checkIsNavigatePageLike(): Boolean {
        // components is sorted by descending area, so its first entry is the largest component. No
        // components means the page is not navigate-like.
        val largest = components.firstOrNull()?.element ?: return false
        // For example, a largest component of area 700_000 on the first screen qualifies. An area
        // of exactly 600_000 does not.
        return largest.nthScreen == 1 && largest.area > 600_000
    }

    private fun findComponents() {
        // Predicates from the strictest to the loosest
        val p1: (Element) -> Boolean = { it.isGalleryLike && it.nthScreen == 1 }
        val p2: (Element) -> Boolean = { it.isGalleryLike }
        val p3: (Element) -> Boolean = { it.nthScreen == 1 }
        val p4: (Element) -> Boolean = { !it.isHidden }
        val p5: (Element) -> Boolean = { true }
        val predicates = listOf(p1, p2, p3, p4, p5)

        // All five predicates run in order. Each pass adds only envelopes that pass the predicate
        // and are not already present. p5 accepts everything, so the last pass admits any envelope
        // the searches find.
        predicates.forEach {
            findLeftAlignedComponent(it)
            if (components.isEmpty()) {

            }
        }
    }

    /**
     * This function is called once a navigation page is partition, leave every thing to [AnchorGroup.partitionBy]
     * */
    private fun partitionAnchorGroups(options: HarvestOptions) {
        // The four filters match anchors with exactly one image, more than one image, at least one
        // image, and any anchor. Each label at the same index describes its filter.
        val p1 = { node: Node -> node is Element && node.isAnchor && node.getElementsByTag("img").size == 1 }
        val p2 = { node: Node -> node is Element && node.isAnchor && node.getElementsByTag("img").size > 1 }
        val p3 = { node: Node -> node is Element && node.isAnchor && node.getElementsByTag("img").size > 0 }
        val p4 = { node: Node -> node.isAnchor }
        val labels = listOf(
            "a:expr(maimg == 1)",
            "a:expr(maimg > 1)",
            "a:expr(aimg > 0)",
            "a"
        )

        // It creates anchor groups for each component we found
        components.forEachIndexed { j, it ->
            var lastAnchors = listOf<NavigateAnchor>()
            // Each filter collects every matching node under the component, including the
            // component element itself. Matches that build a valid NavigateAnchor are kept.
            listOf(p1, p2, p3, p4).forEachIndexed { i, filter ->
                val elements = mutableListOf<Node>()
                NodeTraversor.traverse(object : NodeVisitor {
                    override fun head(node: Node, depth: Int) {
                        if (filter(node)) {
                            elements.add(node)
                        }
                    }

                    override fun tail(node: Node, depth: Int) {}
                }, it.element)
                // distinct and create anchor objects
                val anchors = elements.mapNotNullTo(HashSet()) { element ->
                    NavigateAnchor(element as Element, it, options.ignoreUrlQuery).takeIf { it.isValid }
                }.toList()

                // A group is kept only when it has more anchors than the last group kept for this
                // component. For example, counts of 12, 3, 15 and 15 keep the first and third
                // groups only.
                if (anchors.size > lastAnchors.size) {
                    val anchorGroup = AnchorGroup(labels[i], anchors, component = it)
                    anchorGroups.add(anchorGroup)
                    lastAnchors = anchors
                }
            }
        }

        // Each group is split first by HostPartitioner, then by FoldPartitioner.
        val partitioner = makeChainedPartitioner(
            HostPartitioner(),
            FoldPartitioner()
        )

        anchorGroups.forEach { it.partitionBy(partitioner) }
    }

    private fun findGalleries() {
        val galleries = LinkedHashSet<Element>()
        // Traversal order is preserved, so galleries are added in document order.
        ElementTraversor.traverse(body) { if (it.isGalleryLike) galleries.add(it) }
        // The gallery attribute value becomes the memo. Hidden galleries are rejected here.
        galleries.forEach { addComponentIfAbsent(it, it.attr(A_GALLERY)) { e -> !e.isHidden } }

        // This fallback runs only when no element is gallery-like. It takes any element carrying
        // the gallery attribute, hidden or not.
        if (galleries.isEmpty()) {
            ElementTraversor.traverse(body) { if (it.hasAttr(A_GALLERY)) galleries.add(it) }
            galleries.forEach { addComponentIfAbsent(it, it.attr(A_GALLERY)) { true } }
        }

        if (log.isDebugEnabled) {
            reportGalleries()
        }
    }

    private fun reportGalleries() {
        val sb = StringBuilder()
        body.forEachElement {
            // Only list and table elements, or elements with at least eight children, are
            // reported. Each row shows the name, rectangle, child count and the two parts of the
            // gallery check.
            if (it.nodeName() in listOf("ul", "ol", "table", "tbody") || it.numChildren >= 8) {
                val r = it.checkIsGalleryLike()
                sb.appendLine("%50s%20s%10d%10b%20s".format(
                        it.canonicalName,
                        it.rectangle.str,
                        it.numChildren,
                        r.first,
                        r.second))
            }
        }
        log.debug("Gallery detection report: \n{}", sb)
    }

    private fun reportNavigates() {
        val sb = StringBuilder()
        body.forEachElement {
            if ((!it.isGalleryLike && it.nodeName() in listOf("ul", "ol", "table", "tbody")) || it.numChildren >= 8) {
                val r = it.checkIsNavigateLike()
                sb.appendLine("%50s%20s%10d%10b%20s".format(
                        it.canonicalName,
                        it.rectangle.str,
                        it.numChildren,
                        r.first,
                        r.second))
            }
        }
        log.debug("Navigate detection report: \n{}", sb)
    }

    private fun calculateNavigateFrameEdges() {
        // This throws IllegalArgumentException unless the document has been initialized, because
        // the geometry read below depends on it.
        require(document.isInitialized.get())
        body.forEachElement {
            // Hidden elements are never indexed. Frame-like elements take priority over anchors.
            if (it.isHidden) return@forEachElement
            if (it.isNavigateFrameLike) {
                // The left edge is rounded down to an even number and the width is scaled above
                // it. For example, width 200 and left 37 give 20_000_036, the same key as left 36.
                frameLeftIndexer.put(it.width * 100_000 + it.left / 2 * 2, it)
            } else if (it.isAnchor) {
                anchorLeftIndexer.put(it.alignedLeft, it)
            }
        }
    }

    private fun findLeftAlignedComponent(predicate: (Element) -> Boolean) {
        frameLeftIndexer.asMap().forEach { (_, nodes) ->
            nodes.groupBy { it.parent() }.forEach { (_, ns) ->
                if (ns.size >= minimalNavigateFrames) {
                    // A group of at least ten siblings sharing a key counts as aligned when over
                    // 80% of the summary dimensions have a standard deviation below 1. For
                    // example, 5 of 5 passes, but 4 of 5 gives exactly 0.8 and fails.
                    val ds = CalculatorUtils.summary(ns)
                    val stds = ds.standardDeviation.count { it < 1 }
                    val r = 1.0 * stds / ds.dimension
                    if (r > 0.8) {
                        addComponentIfAbsent(ns.first().parentElement, "std($stds/${ds.dimension})", predicate)
                    }
                }
            }
        }

        frameLeftIndexer.asMap().forEach { (_, nodes) ->
            if (nodes.size >= minimalNavigateFrames) {
                // Each key's frames are already sorted by top, so the list runs from top to
                // bottom.
                bidirectionalSearchComponent(nodes.toList(), minimalNavigateFrames, "frame", predicate)
            }
        }

        anchorLeftIndexer.asMap().forEach { (_, nodes) ->
            if (nodes.size >= minimalNavigateFrames) {
                bidirectionalSearchComponent(nodes.toList(), minimalNavigateFrames, "anchor", predicate)
            }
        }
    }

    private fun bidirectionalSearchComponent(nodes: List<Node>, minNodes: Int, type: String, predicate: (Element) -> Boolean) {
        // This guard also keeps the pair loop from running on short lists.
        if (nodes.size < minNodes) { return }

        val size = nodes.size
        val left = nodes.first().left
        val last = nodes.size - 1
        var maxHeight = maximumNavigateHeight
        for (i in 0..last) {
            // Pairs are tried so that every span holds at least minNodes + 1 nodes, widest spans
            // first. For example, with minNodes 10 and 15 nodes, i = 0 tries j = 14 down to 10,
            // and i = 4 tries only j = 14.
            for (j in last downTo i + minNodes) {
                val v1 = nodes[i]
                val v2 = nodes[j]
                val envelop = findMinimumEnvelop(v1, v2, maxHeight)
                if (envelop != null) {
                    addComponentIfAbsent(envelop, "$type($left)[$i, $j]/$size", predicate)
                    // The search stops at the first envelope whose estimated left edge lies less
                    // than 100 to the left of the run.
                    if (left - envelop.estimatedLeft < 100) {
                        return
                    }
                } else {
                    // When no envelope is found, the height cap shrinks to this pair's vertical
                    // span, and every later pair is tested against that smaller cap.
                    maxHeight = minOf(maxHeight, v2.y2 - v1.y)
                }
            }
        }
    }

    private fun findMinimumEnvelop(v1: Node, v2: Node, maxHeight: Int): Element? {
        // A node with no owner body has no envelope.
        val ownerBody = v1.extension.ownerBody ?: return null
        // Stop climbing at the owner body or once the ancestor is too high
        val stop = { node: Node -> node === ownerBody || node.height > maxHeight }
        // The envelop is an ancestor of both nodes
        val predicate = { node: Node ->
            listOf(v1, v2).all { v -> generateSequence(v.parentNode()) { it.parentNode() }.any { it === node } }
        }
        // findFirstAncestor receives v1 with the stop test and the match test. A result can exist
        // only below the owner body and within maxHeight.
        return findFirstAncestor(v1, { stop(it) }, { predicate(it) })
    }

    private fun createComponentIf(envelop: Element, memo: String = "",
                                  predicate: (Element) -> Boolean): NavigateComponent? {
        return if (predicate(envelop)) {
            NavigateComponent(envelop, memo)
        } else {
            null
        }
    }

    private fun addComponentIfAbsent(envelop: Element, memo: String = "",
                                     predicate: (Element) -> Boolean): Pair<NavigateComponent?, Boolean> {
        // When the predicate rejects the envelope, nothing is added and the result is null to
        // false.
        val vc = createComponentIf(envelop, memo, predicate) ?: return null to false
        return addComponentIfAbsent(vc)
    }

    private fun addComponentIfAbsent(component: NavigateComponent): Pair<NavigateComponent?, Boolean> {
        // This is a linear scan using equality. It returns the existing component with false, or
        // adds the new one and returns it with true.
        return components.firstOrNull { it == component }
                ?.let { it to false }
                ?: addComponent(component).let { component to true }
    }

    private fun addComponent(component: NavigateComponent) {
        // The element keeps a reference to its component as well, so the component can be reached
        // from the node.
        component.element.navigateComponent = component
        components.add(component)
    }
}
