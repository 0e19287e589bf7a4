/*
 * Builds a layout view of a jsoup document and finds visual components in it.
 * calculateComponentEdges walks the body once and fills the tile and layout indexers.
 * calculateCollinearNodes, buildRegionalTileNodeIndex and partition all read those indexers, so
 * they see nothing until it has run. partition fills the score-ordered components set from user
 * selectors, aligned tile columns and rows, and id/table/list rules. buildComponentTree and
 * arrangeComponents then link those components through element back-references and enable or
 * disable them.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.ColorFamily
import ai.torrovo.pulsar.common.FrequencyManager
import ai.torrovo.pulsar.common.toHexString
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.findFirstAncestor
import ai.torrovo.pulsar.dom.nodes.forEachAncestor
import ai.torrovo.pulsar.dom.nodes.forEachElement
import ai.torrovo.pulsar.dom.nodes.forEachMatching
import ai.torrovo.pulsar.dom.nodes.nodePositionComparator
import ai.torrovo.pulsar.dom.nodes.node.ext.addTupleItem
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.getTuple
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.isList
import ai.torrovo.pulsar.dom.nodes.node.ext.isShortText
import ai.torrovo.pulsar.dom.nodes.node.ext.isTable
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.right
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import ai.torrovo.pulsar.dom.nodes.node.ext.y2
import ai.torrovo.pulsar.dom.select.select2
import ai.torrovo.scent.analysis.corpus.OrderedRegionalTile
import ai.torrovo.scent.analysis.corpus.OrderedRegionalTileNode
import ai.torrovo.scent.analysis.corpus.RegionalTile
import ai.torrovo.scent.analysis.corpus.VisualComponentType
import ai.torrovo.scent.dom.FeatureValidator
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.features.defined.FF
import ai.torrovo.scent.dom.nodes.node.ext.*

import com.google.common.collect.TreeMultimap

import java.util.TreeMap
import java.util.TreeSet

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeTraversor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class VisualDocument(
    val featuredDocument: FeaturedDocument,
    val options: HarvestOptions
) {
    companion object {
        /**
         * Constructing NIL runs init, so FeaturedDocument.NIL's document points back at this NIL
         * instance.
         */
        val NIL = VisualDocument(FeaturedDocument.NIL, HarvestOptions.UNSAFE)
    }

    private val logger: Logger = LoggerFactory.getLogger(VisualDocument::class.java)

    init {
        // Every construction overwrites the document's back-reference, so the most recently built
        // VisualDocument for a document wins.
        featuredDocument.document.visualDocument = this
    }

    constructor(document: Document, options: HarvestOptions) : this(FeaturedDocument(document), options)

    val document: Document = featuredDocument.unbox()

    val baseURI: String = featuredDocument.baseURI

    val location: String = featuredDocument.location

    val body: Element = featuredDocument.body

    var verbose = false

    val trackingSelectors = mutableSetOf<String>()

    /**
     * Filled by buildRegionalTileNodeIndex: keys are RegionalTile values in natural order, and
     * nodes under a key are kept in document position order.
     */
    val regionalTileNodeIndexer = TreeMultimap.create<RegionalTile, Node>(naturalOrder(), nodePositionComparator)

    /**
     * Maps each node indexed in regionalTileNodeIndexer to its numbered entry, keyed by document
     * position.
     */
    val orderedRegionalTileNodes = TreeMap<Node, OrderedRegionalTileNode>(nodePositionComparator)

    /**
     * Holds six tables keyed by feature alias, all filled by calculateCategoricalTermFrequency.
     */
    val termFrequency = FrequencyManager<String>()

    /**
     * A collinear node group.
     * */
    val tileLeftIndexer = TreeMultimap.create<Int, Node>(naturalOrder(), compareBy(Node::top))

    /**
     * A horizontally collinear node group, use for horizontal component.
     * */
    val tileCenterYIndexer = TreeMultimap.create<Int, Node>(naturalOrder(), compareBy(Node::x))

    /**
     * The value comparator is top only, so TreeMultimap keeps one element per aligned left and
     * top; a second layout element with the same key and top is dropped.
     */
    val layoutLeftIndexer = TreeMultimap.create<Int, Element>(naturalOrder(), compareBy(Element::top))

    /**
     * Only the boolean half of isRegularComponent's pair is used; USER components bypass this
     * check in createComponentIf.
     */
    private var componentPredicate: (Element) -> Boolean = { it.isRegularComponent(options).first }

    /**
     * Ordering comes from score, with ties broken by element position, so a component whose score
     * equals one already in the set is still added by TreeSet.add when its element differs.
     */
    val components = TreeSet<VisualComponent>(compareByDescending<VisualComponent> { it.score }.thenBy(nodePositionComparator) { it.element })

    /**
     * Filled at the end of partition with the components whose isNatural is true, in the set's
     * score order.
     */
    val naturalComponents = mutableListOf<VisualComponent>()

    /**
     * Recomputed on each read and truncated, e.g. a percentile of 0.3 and a body width of 1000
     * give 300.
     */
    val minimumComponentWidth: Int
        get() = (options.minimumComponentWidthPercentile * body.width).toInt()

    /**
     * Recomputed on each read; with 0.5 and a body height of 3000 the bound is 1500, which is the
     * starting maxHeight for column searches.
     */
    val maximumComponentHeight: Int
        get() = (options.maximumComponentHeightPercentile * body.height).toInt()

    /**
     * Built by GraphBuilder over the body with its default arguments.
     */
    val tileGraph by usfLazy { GraphBuilder(featuredDocument.body).build() }

    /**
     * Same builder with adjust off and leafOnly on.
     */
    val leafElementGraph by usfLazy { GraphBuilder(featuredDocument.body, adjust = false, leafOnly = true).build() }

    /**
     * Calculate collinear nodes.
     * */
    fun calculateCollinearNodes() {
        // Every node in a column gets the column's counts, e.g. 5 tiles of which 2 are locally
        // constant store vcConstants 2 and vcVariables 3 on each.
        tileLeftIndexer.asMap().forEach { (_, nodes) ->
            val ctc = nodes.count { it.isLocallyConstant }.toDouble()
            val vtc = nodes.size - ctc
            nodes.forEach {
                it.vcConstants = ctc.toInt()
                it.vcVariables = vtc.toInt()
            }
        }

        // Each ancestor's accumulator goes up once per descendant tile whose column has any
        // constant or variable tile; counters are incremented, not reset, so a second call adds
        // again.
        tileLeftIndexer.values().forEach {
            if (it.vcConstants > 0) {
                it.forEachAncestor { e -> e.accumVCConstants++ }
            }
            if (it.vcVariables > 0) {
                it.forEachAncestor { e -> e.accumVCVariables++ }
            }
        }
    }

    /**
     * Partition the document into visual components by aligning nodes.
     * */
    fun partition() {
        // With selectors given, user components are added first; with autoPartition off the method
        // returns there, leaving naturalComponents untouched.
        val userPartitionSelectors = options.componentSelectors.toSet()
        if (userPartitionSelectors.isNotEmpty()) {
            findUserDefinedComponents(userPartitionSelectors)

            if (!options.autoPartition) return
        }

        // Tile-aligned search runs before the naive pass, so the naive pass skips elements that
        // alignment already made components.
        findTileAlignedComponent()
        findNaiveComponents()

        // Diagnostic borders are written into style attributes only after all components exist.
        if (options.diagnose) colorComponents()

        components.forEach { if (it.isNatural()) naturalComponents.add(it) }
    }

    fun calculateCategoricalTermFrequency() {
        // The three tables take tag names, ids and the whole class attribute as one term; blank
        // values are skipped.
        val nominalLists = arrayOf(FF.TAG, FF.NID, FF.NCS).map { termFrequency.computeIfAbsent(it.alias) }
        body.forEachElement { element ->
            val ss = arrayOf(element.tagName(), element.id(), element.className())
            ss.forEachIndexed { index, nominal -> if (nominal.isNotBlank()) nominalLists[index].add(nominal) }
        }

        val computedStyles = arrayOf(FF.FTSZ, FF.COLR, FF.BCOLR).map { termFrequency.computeIfAbsent(it.alias) }
        // An st value must split on ';' into exactly three parts, which go in order to the FTSZ,
        // COLR and BCOLR tables, e.g. "a; b ;c" adds "a", "b", "c"; any other count is ignored.
        body.forEachElement { ele ->
            ele.attr("st").takeIf { it.isNotBlank() }?.let { s ->
                s.split(Regex(";")).takeIf { it.size == computedStyles.size }?.let { styles ->
                    styles.forEachIndexed { i, style ->
                        computedStyles[i].add(style.trim())
                    }
                }
            }
        }
    }

    /**
     * Find component edges in the visual document: index tiles and layouts by their aligned positions.
     * */
    fun calculateComponentEdges() {
        // head prunes whole subtrees that are already components, simple tables or lists, or dense
        // text blocks; tail indexes the surviving nodes bottom-up.
        NodeTraversor.filter(object : NodeFilter {
            val ignoreNonRelevantScreen = false

            override fun head(node: Node, depth: Int): NodeFilter.FilterResult {
                return if (node.isComponent || node.isSimpleTable() || node.isSimpleList()
                    || node.isDenseTextBlock(options)) {
                    NodeFilter.FilterResult.SKIP_ENTIRELY
                } else if (ignoreNonRelevantScreen && node.nthScreen > options.nScreens) {
                    NodeFilter.FilterResult.SKIP_ENTIRELY
                } else {
                    NodeFilter.FilterResult.CONTINUE
                }
            }

            override fun tail(node: Node, depth: Int): NodeFilter.FilterResult {
                when {
                    // tileLeftIndexer orders by top and tileCenterYIndexer by x, so tiles sharing
                    // a key and that coordinate collapse to the first one inserted.
                    node.isTile() -> {
                        tileLeftIndexer.put(node.alignedLeft, node)
                        tileCenterYIndexer.put(node.alignedCenterY, node)
                    }
                    // The when order means a tile is never also indexed as a layout, and layouts
                    // past nScreens are skipped.
                    node is Element && node.isLayout && node.nthScreen <= options.nScreens -> {
                        layoutLeftIndexer.put(node.alignedLeft, node)
                    }
                }

                return NodeFilter.FilterResult.CONTINUE
            }
        }, body)

        // Diagnostic variables record each tile's column key and size (al, vcol) and row key and
        // size (acy, hcol).
        if (options.diagnose) {
            tileLeftIndexer.asMap().forEach { (alignedLeft, nodes) ->
                nodes.forEach {
                    it.extension.variables["al"] = alignedLeft
                    it.extension.variables["vcol"] = nodes.size
                }
            }

            tileCenterYIndexer.asMap().forEach { (alignedCenterY, nodes) ->
                nodes.forEach {
                    it.extension.variables["acy"] = alignedCenterY
                    it.extension.variables["hcol"] = nodes.size
                }
            }
        }
    }

    /**
     * Build index from regional text to nodes.
     * */
    fun buildRegionalTileNodeIndex() {
        tileLeftIndexer.asMap().forEach { (alignedLeft, nodes) ->
            val lastTop = nodes.last().top
            val firstTop = nodes.first().top
            // Column values are sorted by top, so this holds for any column; a violation throws
            // IllegalArgumentException.
            require(lastTop >= firstTop)

            nodes.forEach { node ->
                val cleanText = when {
                    node.isShortText -> node.cleanText
                    node.bestElement.id().isNotBlank() -> node.bestElement.id()
                    else -> ""
                }
                if (cleanText.isNotBlank()) {
                    regionalTileNodeIndexer.put(RegionalTile(alignedLeft, cleanText), node)
                }
            }
        }

        // tf is the number of nodes under the key, e.g. three tiles reading the same text in one
        // column give 3.0.
        regionalTileNodeIndexer.asMap().forEach { (regionalText, nodes) ->
            regionalText.tf = nodes.size.toDouble()
        }

        // Each node's ordinal is its index among same-keyed nodes in document order, e.g. those
        // three tiles get 0, 1 and 2.
        regionalTileNodeIndexer.asMap().forEach { (regionalText, nodes) ->
            nodes.forEachIndexed { i, node ->
                val ort = OrderedRegionalTile(regionalText.location, regionalText.representation, i)
                orderedRegionalTileNodes[node] = OrderedRegionalTileNode(ort, node)
            }
        }
    }

    fun findUserDefinedComponents(selectors: Iterable<String>) {
        // All matches of every selector become USER components; an element matched twice returns
        // the existing component instead of adding it again.
        selectors.map { document.select2(it) }.flatten().forEach { addComponentIfAbsent(it, VisualComponentType.USER) }
    }

    private fun findNaiveComponents() {
        body.forEachElement { element ->
            if (components.any { it.element == element }) {
                return@forEachElement
            }
            // ignore elements beyond the relevant screens
            if (element.nthScreen > options.nScreens) {
                return@forEachElement
            }

            when {
                element.id().isNotBlank() -> addComponentIfAbsent(element, VisualComponentType.NAIVE, "id")
                element.isTable -> addComponentIfAbsent(element, VisualComponentType.NAIVE, "table")
                element.isList -> addComponentIfAbsent(element, VisualComponentType.NAIVE, "list")
            }
        }
    }

    private fun findTileAlignedComponent() {
        // A one-tile column yields nothing, two tiles get one envelope attempt, and three or more
        // go to the pairwise search.
        tileLeftIndexer.asMap().forEach { (_, nodes) ->
            if (nodes.size == 1) {
                return@forEach
            }
            if (nodes.size == 2) {
                findMinimumEnvelop(nodes.first(), nodes.last(), maximumComponentHeight)
                    ?.let { addComponentIfAbsent(it, VisualComponentType.DUAL, "dual") }
                return@forEach
            }

            // Smallest index gap between the two tiles of a pair in the pairwise search.
            val minDist = options.minimumVerticalCollinearTextNodes
            bidirectionalSearchComponent(nodes.toList(), minDist)
        }

        tileCenterYIndexer.asMap().forEach { (_, nodes) ->
            /**
             * Each row should contain at least 4 columns
             * */
            if (nodes.size < 4) {
                return@forEach
            }

            // Rows are sorted by x, so first and last are the leftmost and rightmost tiles.
            findRowComponent(nodes.first(), nodes.last())
                ?.let { addComponentIfAbsent(it, VisualComponentType.DUAL, "row") }
        }
    }

    private fun bidirectionalSearchComponent(nodes: List<Node>, minDist: Int) {
        if (nodes.isEmpty()) {
            return
        }

        val size = nodes.size
        // A count mismatch is only logged; the search still uses the list as given.
        if (size != nodes.first().vcTiles) {
            logger.debug("Incorrect vertical collinear tile size $size ${nodes.first().vcTiles}")
        }

        val alignedLeft = nodes.first().alignedLeft
        val last = nodes.size - 1
        var maxHeight = maximumComponentHeight
        // For each start, ends run from the farthest tile inward, so the widest spans are tried
        // first; with minDist 0 the pair (i0, i0) is tried too.
        for (i0 in 0..last) {
            for (i in last downTo (i0 + minDist)) {
                val v1 = nodes[i0]
                val v2 = nodes[i]

                findMinimumEnvelop(v1, v2, maxHeight)
                    ?.also {
                        addComponentIfAbsent(it, VisualComponentType.COLLINEAR, "col($alignedLeft)[$i0, $i]/$size")
                    }
                    ?: run {
                        // A failed span lowers the height bound to its own extent, e.g. 800 falls
                        // to 600 for y 100 to y2 700, and the bound never rises again.
                        maxHeight = minOf(maxHeight, v2.y2 - v1.y)
                    }
            }
        }
    }

    private fun findRowComponent(v1: Node, v2: Node): Element? {
        /**
         * Components lower than the minimum width should be ignored.
         * */
        if (v2.right - v1.left < minimumComponentWidth) {
            return null
        }

        // The ancestor found must be at most four times as tall as v1's parent (30 px allows 120)
        // and hold both rectangles; !! throws if v1 has no parent.
        val stopElement = { e: Element ->
            e.height <= 4 * v1.parent()!!.height
                && e.rectangle.contains(v1.rectangle) && e.rectangle.contains(v2.rectangle)
        }

        return v1.findFirstAncestor { stopElement(it) }
    }

    private fun findMinimumEnvelop(v1: Node, v2: Node, maxHeight: Int): Element? {
        // Nodes without an owner body get no envelope.
        val ownerBody = v1.extension.ownerBody ?: return null
        val stopElement = { e: Element -> e == ownerBody || e.height > maxHeight }
        val envelopPredicate = { e: Element -> e.rectangle.contains(v1.rectangle) && e.rectangle.contains(v2.rectangle) }

        // The first lambda is true at the owner body or any ancestor taller than maxHeight; the
        // second needs both tiles' rectangles inside the ancestor.
        return v1.findFirstAncestor({ stopElement(it) }, { envelopPredicate(it) })
    }

    fun buildComponentTree() {
        // Relies on visualComponent back-references set by addComponent, so it must run after
        // partition.
        components.forEach { child ->
            // the nearest ancestor component becomes the parent component
            child.element.findFirstAncestor({ it.tagName() == "body" }, { it.isComponent })
                ?.let { it.visualComponent }
                ?.also { it.appendChild(child) }
        }
    }

    fun arrangeComponents() {
        // A component is enabled when its element has at least 5 tiles, which also keeps the ratio
        // below from dividing by zero.
        components.forEach { it.isEnabled = it.element.numTiles >= 5 }
        components.forEach { child ->
            val parent = child.parentComponent ?: return@forEach
            val childElement = child.element
            val parentElement = parent.element
            if (parent.isEnabled) {
                // A child holding over 80% of an enabled parent's tiles disables the parent, e.g.
                // 9 of 10 gives 0.9.
                val r = 1.0 * childElement.numTiles / parentElement.numTiles
                if (r > 0.8) {
                    parent.isEnabled = false

                }
            }
        }
    }

    /**
     * Returns null when a non-USER element fails componentPredicate.
     */
    private fun createComponentIf(envelop: Element, type: VisualComponentType, memo: String = ""): VisualComponent? {
        if (type == VisualComponentType.USER) {
            return VisualComponent(envelop, type, memo)
        } else if (componentPredicate(envelop)) {
            return VisualComponent(envelop, type, memo)
        }

        return null
    }

    fun addComponentIfAbsent(element: Element, type: VisualComponentType, memo: String = ""): Pair<VisualComponent?, Boolean> {
        // A rejected element yields null and false, the same flag as a duplicate but with no
        // component.
        val component = createComponentIf(element, type, memo) ?: return null to false
        return addComponentIfAbsent(component)
    }

    private fun addComponentIfAbsent(component: VisualComponent): Pair<VisualComponent?, Boolean> {
        // Lookup uses == over the whole set, not the set's score comparator.
        val old = components.find { it == component }

        return if (old == null) {
            addComponent(component)
            component to true
        } else {
            old to false
        }
    }

    private fun addComponent(component: VisualComponent) {
        // The back-reference is set before insertion; buildComponentTree and arrangeComponents
        // read it.
        component.element.visualComponent = component
        components.add(component)
    }

    private fun colorComponents() {
        val st = "style"
        // Each tile's parent gets a left border chosen by tile sequence modulo the blue palette
        // size.
        tileLeftIndexer.values().forEach {
            val color = ColorFamily.blueColors[it.sequence % ColorFamily.blueColors.size]
            it.parent()?.addTupleItem(st, "border-left: 1px solid #${color.toHexString()}")
        }

        // Component elements get a full border from the red palette, indexed the same way.
        components.map { it.element }
            .forEach {
                it.color = ColorFamily.redColors3[it.sequence % ColorFamily.redColors3.size]
                it.addTupleItem(st, "border: 1px solid #${it.color.toHexString()}")
            }

        // Collected style tuples are joined with "; " and overwrite each element's style
        // attribute.
        body.forEachMatching({ it.getTuple(st).isNotEmpty() }, { it.attr(st, it.getTuple(st).joinToString("; ")) })
    }

    fun validateFeatures() {
        // Validation covers only component elements, in score order.
        val validator = FeatureValidator(document)
        validator.validate(components.map { it.element })
    }
}
