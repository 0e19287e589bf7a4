/*
 * Finds visual components, which are element subtrees, in a rendered page and computes tile-based
 * features for them. Construction tags the jsoup document with this object. calculateFeatures
 * fills the tile indexes that findTileAlignedComponent reads, so it must run before findComponents
 * for alignment search to find anything. Candidates come from user selectors, from pairs or runs
 * of tiles that share an aligned left or center Y, and from elements with ids, tables or lists;
 * each accepted one is stored in a score-ordered set and tagged on its element. buildComponentTree
 * and arrangeComponents then link and enable them, and clearTemporaryIndexes drops the shared
 * indexes.
 */
package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.dom.nodes.node.ext.NullableMapField
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node
import ai.torrovo.pulsar.common.*
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.*
import ai.torrovo.pulsar.dom.nodes.node.ext.*
import ai.torrovo.pulsar.dom.select.*
import ai.torrovo.scent.dom.FeatureValidator
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.features.defined.FF
import ai.torrovo.scent.dom.nodes.node.ext.*
import com.google.common.collect.TreeMultimap
import java.util.TreeMap
import java.util.TreeSet
import org.apache.commons.math3.linear.RealVector
import org.apache.commons.math3.util.Precision
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeTraversor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds the owning VisualDocument on the jsoup document; the VisualDocument constructor sets it.
 */
@Deprecated("The document is too complex, use other approach")
var Document.visualDocument: VisualDocument? by NullableMapField()

@Deprecated("The document is too complex, use other approach")
val Document.hasVisualDocument: Boolean get() = visualDocument != null

/**
 * Set by addComponent on the element of each component that the score-ordered set accepts; the
 * edge traversal and buildComponentTree read it through isComponent.
 */
@Deprecated("The document is too complex, use other approach")
var Node.visualComponent: VisualComponent? by NullableMapField()

@Deprecated("The document is too complex, use other approach")
fun Node.isComponent(): Boolean = visualComponent != null

class VisualDocument constructor(
        val url: String,
        val featuredDocument: FeaturedDocument,
        val options: HarvestOptions
) {
    private val logger: Logger = LoggerFactory.getLogger(VisualDocument::class.java)

    init {
        // Runs before document and the other properties below are assigned, because Kotlin
        // initializes in declaration order; it uses only the constructor parameter.
        featuredDocument.document.visualDocument = this
    }

    val document: Document = featuredDocument.unbox()
    val features: RealVector = document.extension.features
    val baseURI = featuredDocument.baseURI
    val location = featuredDocument.location
    val body = featuredDocument.body
    var verbose = false
    val trackingSelectors = mutableSetOf<String>()

    /**
     * Recomputed on each read as the options factor times body width, truncated: 0.25 of a
     * 1000-wide body gives 250.
     */
    private val minimumComponentWidth: Int
        get() = (options.minimumComponentWidthPercentile * body.width).toInt()
    /**
     * Caps envelope height for dual and collinear searches and is recomputed from body height on
     * each read.
     */
    private val maximumComponentHeight: Int
        get() = (options.maximumComponentHeightPercentile * body.height).toInt()

    private val temporaryPrivateIndexers = TemporaryPrivateIndexers()
    internal val temporaryInternalIndexers = TemporaryInternalIndexers()

    /**
     * Non-USER candidates must pass this; only the first item of the pair returned by
     * isRegularComponent is used.
     */
    private var componentPredicate: (Element) -> Boolean = { it.isRegularComponent(options).first }
    /**
     * Ordered by descending score alone, so add rejects a component whose score equals one already
     * held, even if its element differs.
     */
    val components = TreeSet<VisualComponent>(compareByDescending { it.score })
    val naturalComponents = mutableListOf<VisualComponent>()

    /**
     * Order matters: term frequencies first, then the traversal that fills the tile indexes, then
     * the regional index built from the left-aligned tiles, then text features read from that
     * index, and last the collinear counts taken from the tiles.
     */
    fun calculateFeatures() {
        calculateCategoricalTermFrequency()
        calculateComponentEdges()
        buildRegionalTileNodeIndex()
        calculateTextualFeatures()
        calculateCollinearNodeFeatures()
    }

    fun findComponents() {
        val userComponentSelectors = options.componentSelectors.toSet()
        if (userComponentSelectors.isNotEmpty()) {
            findUserDefinedComponents(userComponentSelectors)
            // When user selectors exist, alignment and naive search run only if autoPartition is
            // set; otherwise naturalComponents is left untouched.
            if (!options.autoPartition) {
                return
            }
        }

        findTileAlignedComponent()
        findNaiveComponents()

        if (options.diagnose) {
            colorComponents()
        }

        // Appends the natural components in score order without clearing first, so a repeat call
        // adds them again.
        components.mapNotNullTo(naturalComponents) { if (it.isNatural) it else null }
    }

    fun removeIrrelevantNodes() {
        val body = document.body()
        // Emptying the body detaches its subtrees. Each component element is visited in score
        // order and re-appended unless a component appended earlier already contains it, in which
        // case body is among its parents.
        body.html("")
        components.forEach { component ->
            val ele = component.element
            val elements = ele.parents()
            if (elements.none { it == body }) {
                ele.appendTo(body)
            }
        }
    }

    fun clearTemporaryIndexes() {
        temporaryPrivateIndexers.clear()
        temporaryInternalIndexers.clear()
    }

    fun calculateCollinearNodeFeatures() {
        // Within each aligned-left column, every node learns how many members are locally constant
        // and how many are not: 5 nodes with 2 constant give 2 and 3.
        temporaryPrivateIndexers.tileLeftIndexer.asMap().forEach { _, nodes ->
            val ctc = nodes.count { it.isLocallyConstant }.toDouble()
            val vtc = nodes.size - ctc
            nodes.forEach {
                it.vcConstants = ctc.toInt()
                it.vcVariables = vtc.toInt()
            }
        }

        // Each tile then raises the accumulators on its ancestors once for each kind present; the
        // counters only grow, so a second call double-counts.
        temporaryPrivateIndexers.tileLeftIndexer.values().forEach { node ->
            if (node.vcConstants > 0) {
                forEachAncestor(node) { it.accumVCConstants++ }
            }
            if (node.vcVariables > 0) {
                forEachAncestor(node) { it.accumVCVariables++ }
            }
        }
    }

    private fun calculateCategoricalTermFrequency() {
        val termFrequency = temporaryInternalIndexers.termFrequency
        // Counts non-blank tag names, ids and class names into the counters for the FF.TAG, FF.NID
        // and FF.NCS aliases, matched by position.
        val nodeCommonFields = arrayOf(FF.TAG, FF.NID, FF.NCS).map { termFrequency.computeIfAbsent(it.alias) }
        forEachElement(body) {
            val ss = arrayOf(it.tagName(), it.id(), it.className())
            ss.forEachIndexed { i, nominal -> if (nominal.isNotBlank()) nodeCommonFields[i].add(nominal) }
        }

        val cssStore = arrayOf(FF.FTSZ, FF.COLR, FF.BCOLR).map { termFrequency.computeIfAbsent(it.alias) }
        // The cs attribute is used only when splitting on semicolons yields exactly three parts,
        // matched by position to FF.FTSZ, FF.COLR and FF.BCOLR; "a;b;c;" gives four parts, the
        // last one empty, so it is skipped.
        forEachElement(body) { ele ->
            ele.attr("cs").takeIf { it.isNotBlank() }?.split(Regex(";"))?.takeIf { it.size == cssStore.size }?.forEachIndexed { i, s -> cssStore[i].add(s.trim()) }
        }
    }

    private fun calculateComponentEdges() {
        val layoutLeftMap = temporaryInternalIndexers.layoutLeftIndexer

        // head prunes existing components, simple tables, simple lists and dense text blocks
        // together with their subtrees, so no tile inside them is indexed.
        NodeTraversor.filter(object: NodeFilter {
            val ignoreNonRelevantScreen = false

            override fun head(node: Node, depth: Int): NodeFilter.FilterResult {
                return when {
                    node.isComponent() || node.isSimpleTable() || node.isSimpleList() || node.isDenseTextBlock(options) -> NodeFilter.FilterResult.SKIP_ENTIRELY
                    ignoreNonRelevantScreen && node.nthScreen > options.nScreens -> NodeFilter.FilterResult.SKIP_ENTIRELY
                    else -> NodeFilter.FilterResult.CONTINUE
                }
            }

            // tail runs after a node's children: tiles go into both tile indexes, and layout
            // elements within the first nScreens screens go into the layout index.
            override fun tail(node: Node, depth: Int): NodeFilter.FilterResult {
                if (node.isTile()) {
                    temporaryPrivateIndexers.tileLeftIndexer.put(node.alignedLeft, node)
                    temporaryPrivateIndexers.tileCenterYIndexer.put(node.alignedCenterY, node)
                } else if (node is Element && node.isLayout && node.nthScreen <= options.nScreens) {
                    layoutLeftMap.put(node.alignedLeft, node)
                }

                return NodeFilter.FilterResult.CONTINUE
            }
        }, body)

        // Diagnostic marks: each tile records its aligned left or center Y and the size of that
        // column or row.
        if (options.diagnose) {
            temporaryPrivateIndexers.tileLeftIndexer.asMap().forEach { al, nodes ->
                nodes.forEach {
                    it.extension.variables["al"] = al
                    it.extension.variables["vcol"] = nodes.size
                }
            }
            temporaryPrivateIndexers.tileCenterYIndexer.asMap().forEach { acy, nodes ->
                nodes.forEach {
                    it.extension.variables["acy"] = acy
                    it.extension.variables["hcol"] = nodes.size
                }
            }
        }
    }

    internal fun calculateTextualFeatures() {
        val regionalTileNodes = temporaryInternalIndexers.regionalTileNodeIndexer

        regionalTileNodes.values().forEach { node ->
            if (node is TextNode && node.cleanText.isNotBlank()) {
                val indexIndexingCategorizedTextNode = alwaysFalse()

                // Runs of whitespace become underscores, so "Price  per unit" gives
                // Price_per_unit.
                val representation = node.cleanText.replace("\\s+".toRegex(), "_")
                // Locally constant text is added as a caption word to each node that
                // forEachAncestor visits, and that node's constant-text counter is raised.
                if (node.isLocallyConstant) {
                    forEachAncestor(node) {
                        it.addCaptionWord(representation)
                        ++it.numConstTextNodes
                    }
                } else if (indexIndexingCategorizedTextNode) {
                    val df = node.textDocFrequency
                    arrayOf(0.2, 1.0 / 4, 1.0 / 3, 1.0 / 2).any { Precision.equals(df, it, 4) }
                }
            }
        }
    }

    private fun buildRegionalTileNodeIndex() {
        val regionalTileNodes = temporaryInternalIndexers.regionalTileNodeIndexer

        // Each column's nodes are ordered by top, so the last top is never above the first;
        // require throws IllegalArgumentException otherwise.
        temporaryPrivateIndexers.tileLeftIndexer.asMap().entries.forEach { (left, nodes) ->
            val top = nodes.last().top
            require(top >= nodes.first().top)
            // Short text is keyed by its clean text and anything else by its best element's id; a
            // node with neither stays out of the index.
            nodes.forEach { node ->
                val representation = if (node.isShortText) node.cleanText
                else node.bestElement.id().takeIf { it.isNotBlank() } ?: ""
                if (representation.isNotBlank()) {
                    // Tiles compare by representation, then location, so nodes with equal text in
                    // the same column share one key.
                    val rt = RegionalTile(left, representation)
                    regionalTileNodes.put(rt, node)
                }
            }
        }

        // tf becomes the group size: three "Price" nodes at left 120 give tf 3.0, which
        // moveRegionalTileNodeIndexerTo later requires to still hold.
        regionalTileNodes.asMap().forEach { rt, nodes -> rt.tf = nodes.size.toDouble() }

        if (alwaysFalse()) {
            regionalTileNodes.asMap().forEach { rt, nodes ->
                nodes.forEachIndexed { i, node ->
                    val ort = OrderedRegionalTile(rt.location, rt.representation, i)
                    temporaryPrivateIndexers.orderedRegionalTileNodes[node] = OrderedRegionalTileNode(ort, node)
                }
            }
        }
    }

    /**
     * Not called by calculateFeatures. Each captioned element is keyed by the hash of caption, ';'
     * and name, so distinct captions with equal hashes share a key.
     */
    internal fun buildCaptionedElementIndexer() {
        val captionedElementMap = temporaryInternalIndexers.captionedElementIndexer
        NodeTraversor.filter(object : NodeFilter {
            override fun head(node: Node, depth: Int): NodeFilter.FilterResult {
                if (node is Element) {
                    when {
                        // Dense text blocks are pruned with their subtrees, while captioned
                        // elements are indexed and their children are still visited.
                        node.isDenseTextBlock(options) -> return NodeFilter.FilterResult.SKIP_ENTIRELY
                        node.hasCaption -> {
                            val caption = node.caption + ";" + node.name
                            captionedElementMap.put(caption.hashCode(), node)
                        }
                        else -> return NodeFilter.FilterResult.CONTINUE
                    }
                }

                return NodeFilter.FilterResult.CONTINUE
            }
        }, document.body())
    }

    private fun findUserDefinedComponents(selectors: Iterable<String>) {
        // Every element matched by any selector is added as USER, which bypasses
        // componentPredicate in createComponentIf.
        selectors.flatMap { document.select2(it) }
                .forEach { addComponentIfAbsent(it, VisualComponentType.USER) }
    }

    private fun findNaiveComponents() {
        forEachElement(body) { element ->
            if (components.any { it.element == element }) {
                return@forEachElement
            }

            if (element.nthScreen > options.nScreens) {
                return@forEachElement
            }

            when {
                // The first match wins: an element with an id is recorded as id even if it is also
                // a table or a list.
                element.id().isNotBlank() -> addComponentIfAbsent(element, VisualComponentType.NAIVE, "id")
                element.isTable -> addComponentIfAbsent(element, VisualComponentType.NAIVE, "table")
                element.isList -> addComponentIfAbsent(element, VisualComponentType.NAIVE, "list")
            }
        }
    }

    private fun findTileAlignedComponent() {
        temporaryPrivateIndexers.tileLeftIndexer.asMap().forEach { _, nodes ->
            if (nodes.size == 1) {
                return@forEach
            }

            if (nodes.size == 2) {
                val component = findMinimumEnvelop(nodes.first(), nodes.last(), maximumComponentHeight)
                if (component != null) {
                    addComponentIfAbsent(component, VisualComponentType.DUAL, "dual")
                }
                return@forEach
            }

            val minDist = options.minimumVerticalCollinearTextNodes
            bidirectionalSearchComponent(nodes.toList(), minDist)
        }

        // search components which are aligned horizontally
        temporaryPrivateIndexers.tileCenterYIndexer.asMap().forEach { _, nodes ->
            if (nodes.size < 4) {
                return@forEach
            }

            // Rows need at least four tiles. The leftmost and rightmost tiles, ordered by x, bound
            // the search, and the result is typed DUAL with memo row.
            val component = findRowComponent(nodes.first(), nodes.last())
            if (component != null) {
                addComponentIfAbsent(component, VisualComponentType.DUAL, "row")
            }
        }
    }

    /**
     * Tries an envelope for each pair i < j at least minDist apart, with j running from the bottom
     * up; 5 nodes and minDist 3 give the pairs (0,4), (0,3) and (1,4).
     */
    private fun bidirectionalSearchComponent(nodes: List<Node>, minDist: Int) {

        if (nodes.isEmpty()) {
            return
        }

        val numNodes = nodes.size
        val node = nodes.first()
        // A mismatch between the count and the node's vcTiles is only logged; the search goes on.
        if (numNodes != node.vcTiles) {
            logger.debug("Incorrect vertical collinear tile size $numNodes ${node.vcTiles}")
        }
        val al = node.alignedLeft
        val imax = nodes.size - 1
        var maxHeight = maximumComponentHeight
        for (i in 0..imax) {
            for (j in imax downTo i + minDist) {
                val v1 = nodes[i]
                val v2 = nodes[j]
                val component = findMinimumEnvelop(v1, v2, maxHeight)
                if (component != null) {
                    addComponentIfAbsent(
                            component, VisualComponentType.COLLINEAR,
                            "col($al)" + "[$i, $j]/$numNodes"
                    )
                } else {
                    // A failed pair lowers the height cap to its span, bottom of v2 minus top of
                    // v1, so later pairs accept only envelopes no taller than that.
                    maxHeight = minOf(maxHeight, v2.y2 - v1.y)
                }
            }
        }
    }

    private fun findRowComponent(v1: Node, v2: Node): Element? {
        // Rejects spans narrower than minimumComponentWidth, measured from v1's left edge to v2's
        // right edge.
        if (v2.right - v1.left < minimumComponentWidth) {
            return null
        }

        // An ancestor must contain both rectangles and be at most four times as tall as v1's
        // parent; the !! throws if v1 has no parent.
        val predicate = { ele: Element -> ele.height <= 4 * v1.parent()!!.height && ele.rectangle.contains(v1.rectangle) && ele.rectangle.contains(v2.rectangle) }

        return v1.findFirstAncestor(predicate)
    }

    private fun findMinimumEnvelop(v1: Node, v2: Node, maxHeight: Int): Element? {
        val ownerBody = v1.extension.ownerBody ?: return null

        // The stop condition ends the climb at or above the owner body's depth, or at an ancestor
        // taller than maxHeight.
        val stop = { ele: Element -> ele.depth <= ownerBody.depth || ele.height > maxHeight }

        val predicate = { ele: Element -> ele.rectangle.contains(v1.rectangle) && ele.rectangle.contains(v2.rectangle) }

        return v1.findFirstAncestor(stop, predicate)
    }

    fun buildComponentTree() {
        // Links each component under the component of the first component-tagged ancestor found
        // before body; components without such an ancestor get no parent.
        components
                .map { it to it.element.findFirstAncestor({ e -> e.isBody() }, { e -> e.isComponent() }) }
                .filter { it.second != null }
                .forEach { (component, ancestor) ->
                    ancestor?.visualComponent?.appendChild(component)
                }
    }

    fun arrangeComponents() {
        components.forEach { component ->
            val ele = component.element
            // Only components whose element has at least five tiles start out enabled.
            val disabled = ele.numTiles < 5
            component.isEnabled = !disabled
        }

        // Disable an enabled parent component whose tiles are mostly those of a child component
        components.forEach { component ->
            val parentComponent = component.parentComponent ?: return@forEach
            val child = component.element
            val parent = parentComponent.element

            if (parentComponent.isEnabled) {
                // A child with 9 tiles under a parent with 10 gives 0.9 > 0.8, so the parent is
                // disabled; a parent that is already disabled stays so.
                val r = 1.0 * child.numTiles / (parent.numTiles)
                if (r > 0.8) {
                    parentComponent.isEnabled = false
                }
            }
        }
    }

    private fun createComponentIf(envelop: Element, type: VisualComponentType, memo: String = ""): VisualComponent? {
        if (type != VisualComponentType.USER) {
            // USER components skip componentPredicate, and every other type must pass it.
            if (!componentPredicate(envelop)) {
                return null
            }
        }

        return VisualComponent(envelop, type, memo)
    }

    fun addComponentIfAbsent(element: Element, type: VisualComponentType, memo: String = ""): Pair<VisualComponent?, Boolean> {
        // Returns (null, false) when the predicate rejects; otherwise it returns the stored
        // component and whether it was new.
        val component = createComponentIf(element, type, memo) ?: return null to false
        return addComponentIfAbsent(component)
    }

    private fun addComponentIfAbsent(component: VisualComponent): Pair<VisualComponent, Boolean> {
        // Finds an equal component by scanning the set with ==, not by the set's score ordering;
        // an existing one is returned with false.
        val old = components.find { it == component }
        return if (old != null) {
            old to false
        } else {
            addComponent(component)
            component to true
        }
    }

    private fun addComponent(component: VisualComponent) {
        // The element is tagged only when the score-ordered set accepts the component.
        if (components.add(component)) {
            component.element.visualComponent = component
        }
    }

    private fun colorComponents() {
        val style = "style"
        // Each tile's parent gets a left border coloured by the tile's sequence modulo the size of
        // the blue palette.
        temporaryPrivateIndexers.tileLeftIndexer.values().forEach {
            val color = ColorFamily.blueColors[it.sequence % ColorFamily.blueColors.size]
            it.parent()?.addTupleItem(style, "border-left: 1px solid #${color.toHexString()}")
        }

        // Each component element is given a full border from the red palette in the same way, and
        // the colour is stored on the element.
        components.map { it.element }.forEach {
            it.color = ColorFamily.redColors3[it.sequence % ColorFamily.redColors3.size]
            val color = it.color
            it.addTupleItem(style, "border: 1px solid #${color.toHexString()}")
        }

        // Collected tuple items are joined with spaces and written as the style attribute,
        // replacing any value it had.
        forEachMatching(body, { it.hasTuple(style) }) { node ->
            node.attr(style, node.getTuple(style).joinToString(" "))
        }
    }

    /**
     * Validate all the features we have computed on this page
     * */
    fun validateFeatures() {
        val validator = FeatureValidator(document)
        validator.validate(components.map { it.element })
    }

    /**
     * Store the temporary indexers which are only used inside this class
     * */
    private class TemporaryPrivateIndexers {
        val orderedRegionalTileNodes = TreeMap<Node, OrderedRegionalTileNode>(nodePositionComparator)
        /**
         * Maps aligned left to tiles ordered by top. Two tiles with the same top under one key
         * compare equal, so only the first is kept.
         */
        val tileLeftIndexer = TreeMultimap.create<Int, Node>(naturalOrder(), compareBy { it.top })
        /**
         * Maps aligned center Y to tiles ordered by x, with the same rule for tiles of equal x.
         */
        val tileCenterYIndexer = TreeMultimap.create<Int, Node>(naturalOrder(), compareBy { it.x })

        fun clear() {
            orderedRegionalTileNodes.clear()
            tileLeftIndexer.clear()
            tileCenterYIndexer.clear()
        }
    }

    /**
     * Store the temporary indexers which are used both inside this class and outside this class
     * */
    class TemporaryInternalIndexers {
        internal val termFrequency = FrequencyManager<String>()
        internal val regionalTileNodeIndexer = TreeMultimap.create<RegionalTile, Node>(naturalOrder(), nodePositionComparator)
        // The left positions of the element
        internal val layoutLeftIndexer = TreeMultimap.create<Int, Element>(naturalOrder(), compareBy { it.top })
        internal val captionedElementIndexer = TreeMultimap.create<Int, Element>(naturalOrder(), nodeComparator)

        /**
         * Copies each group into other after requiring tf to equal the group size, then empties
         * this index; a group changed since tf was set throws IllegalArgumentException.
         */
        fun moveRegionalTileNodeIndexerTo(other: TreeMultimap<RegionalTile, Node>) {
            regionalTileNodeIndexer.asMap().forEach { (regionalText, nodes) ->
                require(regionalText.tf == nodes.size.toDouble())
                other.putAll(regionalText, nodes)
            }
            regionalTileNodeIndexer.clear()
        }

        /**
         * Moves the layout entries into other and empties this index.
         */
        fun moveLayoutLeftIndexerTo(other: TreeMultimap<Int, Node>) {
            other.putAll(layoutLeftIndexer)
            layoutLeftIndexer.clear()
        }

        fun moveCaptionedElementIndexerTo(other: TreeMultimap<Int, Element>) {
            other.putAll(captionedElementIndexer)
            captionedElementIndexer.clear()
        }

        /**
         * termFrequency is kept; only the three multimaps are emptied.
         */
        fun clear() {
            regionalTileNodeIndexer.clear()
            layoutLeftIndexer.clear()
            captionedElementIndexer.clear()
        }
    }
}
