/*
 * Builds corpus-wide statistics over the sample VisualDocuments of one portal url, picks the
 * qualified documents, finds their visual components and clusters their tiles into page tables.
 * Callers go through calculateCorpusFeatures, then findQualifiedDocuments, then analyse, because
 * each step reads indexes the one before it filled. Term document frequencies and regional tile
 * nodes are merged from every sample, and the modal document frequency decides which documents
 * qualify. Choosing the qualified documents empties the samples map. Per-document indexes are
 * later merged into shared indexers, and close clears every collection.
 */
package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.FrequencyManager
import ai.torrovo.pulsar.common.alwaysFalse
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.stringify
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.sql.ResultSetFormatter
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.forEachMatching
import ai.torrovo.pulsar.dom.nodes.nodeComparator
import ai.torrovo.pulsar.dom.nodes.nodePositionComparator
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.location
import ai.torrovo.pulsar.dom.nodes.node.ext.mlLabels
import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.setFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.select.any
import ai.torrovo.pulsar.dom.select.selectFirstOrNull
import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.scent.analysis.AutoMiningResult
import ai.torrovo.scent.common.Systems
import ai.torrovo.scent.common.options.CellType
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.ml.semisupervised.NodeClusterRunner
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.features.defined.FF
import ai.torrovo.scent.dom.nodes.node.ext.alignedLeft
import ai.torrovo.scent.dom.nodes.node.ext.corpusSize
import ai.torrovo.scent.dom.nodes.node.ext.isTile
import ai.torrovo.scent.dom.nodes.node.ext.pid
import ai.torrovo.scent.dom.nodes.node.ext.relativePath
import ai.torrovo.scent.dom.nodes.node.ext.textDocFrequency
import ai.torrovo.scent.dom.nodes.node.ext.vcTiles

import com.google.common.collect.TreeMultimap

import java.nio.file.Path
import java.time.Instant
import java.util.HashSet
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.atomic.AtomicInteger

import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.reverseOrder
import kotlin.math.min

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode
import org.perf4j.slf4j.Slf4JStopWatch

/**
 * The samples map is shared with the caller and is mutated: chooseQualifiedDocuments clears it,
 * and close detaches each sample's document from its VisualDocument.
 */
class AnalysablePageCorpus(
    val portalUrl: HNormUrl,
    private val samples: MutableMap<String, VisualDocument>,
    private val conf: ImmutableConfig
) : AutoCloseable {

    private val logger = getLogger(AnalysablePageCorpus::class)
    /**
     * A second logger with a ".Task" suffix; analyse only builds the component report when this
     * logger has info enabled.
     */
    private val taskLogger = getLogger(AnalysablePageCorpus::class, ".Task")

    /**
     * Read from portalUrl on each access, so options always follow the url's current hOptions.
     */
    private val options: HarvestOptions get() = portalUrl.hOptions

    /**
     * Written into each sample body as the a-corpus-time attribute when text document frequencies
     * are normalized.
     */
    private val startTime = Instant.now()
    /**
     * Each lap names the phase that has just finished, so the timings follow the order the phases
     * run in.
     */
    private val stopWatch: Slf4JStopWatch? = Slf4JStopWatch()

    /**
     * Filled by chooseQualifiedDocuments with the locations of the documents that share the modal
     * regional tile; analyse returns a copy of it in the result.
     */
    internal val documentUrls = mutableSetOf<String>()

    /**
     * Reports of this corpus go here, one directory per portal url.
     * */
    val reportDirectory: Path get() = AppPaths.REPORT_DIR.resolve("harvest/corpus").resolve(AppPaths.fromUri(portalUrl.spec))

    /**
     * The clusters found by the last [analyse].
     * */
    internal var clusterRunner: NodeClusterRunner? = null

    /**
     * Also acts as a guard: once this list is non-empty, calculateCorpusFeatures does nothing.
     */
    internal val qualifiedDocuments = mutableListOf<VisualDocument>()
    /**
     * One Frequency per feature name; each document adds every distinct term once, so counts are
     * document frequencies, not term counts. The style and nominal indexing read their ordinal
     * maps from here.
     */
    private val documentFrequency = FrequencyManager<String>()

    /**
     * Frequency of the document frequencies of regional tiles.
     * */
    private val dff = Frequency<Int>()

    /**
     * Tile nodes of all samples, indexed by regional tile.
     * */
    private val regionalTileNodeIndexer = TreeMultimap.create<RegionalTile, Node>(naturalOrder(), nodePositionComparator)

    @Deprecated("Used to calculate node.district, but not used currently")
    private val regionalTileFrequency = Frequency<RegionalTile>()

    /**
     * Captioned elements collected from the qualified documents.
     *
     * @value captioned element
     * */
    private val captionedElementIndexer = TreeMultimap.create<Int, Element>(naturalOrder(), nodeComparator)

    /**
     * Indexers which are only cleared on close
     * */
    private val unusedData = UnusedData()

    /**
     * The confidence of the recoverable document
     * */
    internal var recoverableConfidence = 0.0

    /**
     * Left aligned layout block indexer
     * */
    private val layoutLeftIndexer = TreeMultimap.create<Int, Node>(naturalOrder(), compareBy { it.top })

    /**
     * Filled by findComponents from every qualified document after the components are arranged.
     */
    internal val components = mutableListOf<VisualComponent>()
    // VisualComponent is not Comparable: the components of a path are ordered by page and position
    internal val uniquePathComponents = TreeMultimap.create<String, VisualComponent>(naturalOrder(), compareBy({ it.element.baseUri() }, { it.baseSequence }))
    /**
     * Filled by findComponents from each qualified document's natural components; reportComponents
     * lists their distinct names.
     */
    internal val naturalComponents = mutableListOf<VisualComponent>()
    /**
     * The element of each entry in components, in the same order.
     */
    internal val componentElements = mutableListOf<Element>()

    /**
     * Runs at most once per corpus and needs at least five samples; otherwise it logs and leaves
     * the dff empty, so chooseQualifiedDocuments then qualifies nothing unless the options trust
     * the samples.
     */
    fun calculateCorpusFeatures() {
        if (qualifiedDocuments.isNotEmpty()) {
            return
        }

        // At least five samples required
        if (samples.size < 5) {
            // With fewer than five samples no statistics are computed.
            logger.warn("Too few samples: " + samples.size)
            return
        }

        logger.info("Corpus feature calculation start - {}", Systems.heapMessage)

        // An OutOfMemoryError is printed and rethrown; the finally block still logs heap usage
        // when any error is thrown.
        try {
            calculateCorpusFeatures0()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace(System.err)
            throw e
        } finally {
            logger.info("Corpus feature calculation finished - {}", Systems.heapMessage)
        }

        stopWatch?.lap("detectRecoverableDocuments")
    }

    /**
     * Chooses the documents lazily on the first call. Choosing clears samples, so a later
     * calculateCorpusFeatures call stops at the sample-count check.
     */
    fun findQualifiedDocuments(): List<VisualDocument> {
        if (qualifiedDocuments.isEmpty()) {
            chooseQualifiedDocuments()
        }
        return qualifiedDocuments
    }

    /**
     * Needs findQualifiedDocuments to have run first; with no qualified documents every step
     * returns early, and the result holds an empty PageTableGroup.
     */
    fun analyse(): AutoMiningResult {
        logger.info("Analysis start - {}", Systems.heapMessage)

        calculateMoreCorpusFeatures()

        // When encodeOnly is true, component finding and tabulation are skipped, and an empty
        // table group is returned with the document urls.
        val encodeOnly = alwaysFalse()
        if (!encodeOnly) {
            findComponents()

            stopWatch?.lap("partition")
        }

        if (taskLogger.isInfoEnabled) {
            reportComponents()
        }

        // The result carries a snapshot of documentUrls, so clearing the corpus later does not
        // change it.
        val tableGroup = if (encodeOnly) PageTableGroup(portalUrl) else tabulate()
        return AutoMiningResult(portalUrl, documentUrls.toSet(), tableGroup)
    }

    /**
     * Cluster the tiles of the qualified documents and turn each tile cluster group into a page table.
     * */
    private fun tabulate(): PageTableGroup {
        // With no qualified documents, no clustering runs and clusterRunner keeps its previous
        // value.
        if (qualifiedDocuments.isEmpty()) {
            return PageTableGroup(portalUrl)
        }

        // Clusters over a copy of the list. The runner is kept in clusterRunner, and
        // PageCorpusTabulator gets this corpus as its first argument.
        val runner = NodeClusterRunner(qualifiedDocuments.toList(), options).run()
        clusterRunner = runner
        stopWatch?.lap("cluster")

        // AUTO resolves to SLIM_HTML; any other configured cell type is used as is.
        val cellType = options.cellType.takeIf { it != CellType.AUTO } ?: CellType.SLIM_HTML
        // Each tile cluster group becomes one table, with its index as the table number. A table
        // with no rows is dropped, and so is one with fewer columns than minimumColumnCount: with
        // a minimum of 3, a 10-row, 2-column table is dropped.
        val tables = runner.tileClusterGroups.mapIndexed { i, group -> PageCorpusTabulator(this, group, i, cellType).tabulate() }
            .filter { it.numRows > 0 && it.numColumns >= options.minimumColumnCount }
        stopWatch?.lap("tabulate")

        return PageTableGroup(portalUrl, tables = tables)
    }

    /**
     * The order matters: document frequency first, then merging regional tile nodes, then
     * computing text document frequency, which reads the merged index.
     */
    private fun calculateCorpusFeatures0() {
        if (samples.isEmpty()) {
            logger.warn("No sample in the corpus")
            return
        }

        calculateDocumentFrequency()
        stopWatch?.lap("buildDocumentFrequency")

        assembleRegionalTextNodeIndex()
        stopWatch?.lap("buildRegionalTextNodeIndex")

        calculateTextNodeDocFrequency()
        stopWatch?.lap("calculateTextNodeDocFrequency")
    }

    private fun calculateMoreCorpusFeatures() {
        if (qualifiedDocuments.isEmpty()) return

        // In diagnose mode, nVerbose randomly chosen documents are marked verbose; if nVerbose
        // exceeds the document count, take marks all of them.
        if (options.diagnose && options.nVerbose > 0) {
            qualifiedDocuments.indices.shuffled().take(options.nVerbose).forEach {
                qualifiedDocuments[it].verbose = true
            }
        }

        // The per-document layout and captioned indexes must be merged here, before
        // findComponents: findLayoutComponents reads layoutLeftIndexer.
        assembleLayoutLeftIndexer()
        assembleCaptionedElementIndexer()
        styleFeaturesToIndex()
        stopWatch?.lap("styleFeaturesToIndex")

        // Ordinals come from the documentFrequency filled by calculateCorpusFeatures, so that must
        // have run first.
        nominalFeaturesToIndex()
        stopWatch?.lap("nominalFeaturesToIndex")
    }

    private fun findComponents() {
        if (qualifiedDocuments.isEmpty()) {
            logger.warn("No qualified documents, do not find any component")
            return
        }

        // Each document first finds its own components; layout components are then added across
        // the corpus before each document arranges its tree.
        qualifiedDocuments.forEach { it.findComponents() }
        stopWatch?.lap("findComponents")

        findLayoutComponents()
        stopWatch?.lap("findLayoutComponents")

        arrangeComponents()
        stopWatch?.lap("arrangeComponents")

        // Collected only after arrangeComponents, so the lists hold the final components of each
        // document.
        qualifiedDocuments.forEach { components.addAll(it.components) }
        qualifiedDocuments.forEach { naturalComponents.addAll(it.naturalComponents) }

        components.forEach { componentElements.add(it.element) }
    }

    override fun close() {
        // Breaks the back reference from each remaining sample document. Samples already cleared
        // by chooseQualifiedDocuments are not reached here.
        samples.values.forEach { it.document.visualDocument = null }
        documentUrls.clear()
        unusedData.clear()
        qualifiedDocuments.clear()
        documentFrequency.clear()
        regionalTileNodeIndexer.clear()
        regionalTileFrequency.clear()
        // analyse() fills the captioned element indexer and nothing else clears it
        captionedElementIndexer.clear()
        // calculateMoreCorpusFeatures fills this indexer and only findLayoutComponents empties it,
        // so close throws IllegalArgumentException if the first ran without the second.
        require(layoutLeftIndexer.isEmpty())
        components.clear()
        uniquePathComponents.clear()
        naturalComponents.clear()
        componentElements.clear()
    }

    /**
     * Sets the tag, id and class of each tile's best element as ordinal features. Every node also
     * gets pid, its document's 1-based index in qualifiedDocuments.
     */
    private fun nominalFeaturesToIndex() {
        val nominalFeatures = arrayOf(FF.TAG, FF.NID, FF.NCS)
        val nominalExtractors = { ele: Element -> arrayOf(ele.tagName(), ele.id(), ele.className()) }

        // computeIfAbsent gives an empty Frequency for an alias never counted, so that feature is
        // then set on no tile.
        val ordinalLists = nominalFeatures.map { documentFrequency.computeIfAbsent(it.alias).ordinalMap() }

        qualifiedDocuments.forEachIndexed { pid, doc ->
            doc.body.forEach(true) { it.pid = pid + 1 }

            doc.body.forEachMatching({ it.isTile() }) { tile ->
                nominalExtractors(tile.bestElement).forEachIndexed { i, nominal ->
                    if (nominal.isNotBlank()) {
                        // Blank names are skipped, and so are names missing from the ordinal map.
                        val key = nominalFeatures[i].key
                        val value = ordinalLists[i][nominal]
                        if (value != null) {
                            // The ordinal is shifted by one, so the first ordinal is stored as 1.
                            tile.bestElement.setFeature(key, value + 1)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the "cs" attribute of each tile's best element and splits it on ";" followed by
     * optional whitespace. The parts are used only when there are exactly three, one per entry of
     * styles: "a; b; c" gives three features, while "a;b" gives none.
     */
    private fun styleFeaturesToIndex() {
        val styles = arrayOf(FF.FTSZ, FF.COLR, FF.BCOLR)
        val styleExtractors = { ele: Element ->
            ele.bestElement.attr("cs").split(Regex(";\\s*"))
                .takeIf { it.size == styles.size }
                ?: listOf()
        }
        val ordinalLists = styles.map { documentFrequency.computeIfAbsent(it.alias).ordinalMap() }

        qualifiedDocuments.forEach { doc ->
            doc.body.forEachMatching({ it.isTile() }) { tile ->
                val nominals = styleExtractors(tile.bestElement)
                nominals.forEachIndexed { i, nominal ->
                    val key = styles[i].key
                    // A part missing from the ordinal map of its style sets no feature.
                    val value = ordinalLists[i][nominal]
                    if (value != null) {
                        tile.bestElement.setFeature(key, value + 1)
                    }
                }
            }
        }
    }

    private fun divideDistricts() {
    }

    /**
     * Calculate the document frequency of each term in the samples
     * */
    private fun calculateDocumentFrequency() {
        // Requires every sample to carry term frequencies. Only elementSet is added, so a term
        // seen four times in document A and once in document B gets a document frequency of 2.
        samples.values.forEach { doc ->
            require(doc.temporaryInternalIndexers.termFrequency.isNotEmpty()) { "Doc.termFrequency is required to calculate document frequency" }
            doc.temporaryInternalIndexers.termFrequency.forEach { name, tf ->
                val df = documentFrequency.computeIfAbsent(name)
                tf.elementSet().forEach { df.add(it) }
            }
        }
    }

    /**
     * Merges every sample's regional tile nodes into the shared index, ordered by tile and then by
     * node position.
     */
    private fun assembleRegionalTextNodeIndex() {
        samples.values.forEach { doc ->
            doc.temporaryInternalIndexers.moveRegionalTileNodeIndexerTo(regionalTileNodeIndexer)
        }
    }

    private fun addLabeledDocuments() {
        if (options.trustSamples) {
            qualifiedDocuments.addAll(samples.values)
        } else {
            samples.values.forEach { sample ->
                val labeled = sample.document.any { it.mlLabels.isNotEmpty() }
                if (labeled) {
                    qualifiedDocuments.add(sample)
                }
            }
        }
    }

    /**
     * For each regional tile, counts the distinct document locations among its nodes as df and
     * stores it on the tile and on each node. The mode of the qualifying dfs then becomes the
     * document size used to normalize every node's text document frequency.
     */
    private fun calculateTextNodeDocFrequency() {
        if (regionalTileNodeIndexer.isEmpty) {
            logger.warn("No regional text node in the indexer, we can not calculate the text node doc frequency")
            return
        }

        // Requires more indexed tile nodes than samples.
        require(regionalTileNodeIndexer.size() > samples.size) {
            "RegionalTileNodeIndexer size ${regionalTileNodeIndexer.size()}, document size: ${samples.size}"
        }

        val dfRate = 0.8
        // The threshold is the smaller of 5 and 80% of the sample count: 20 samples give min(5,
        // 16) = 5, and 6 samples give min(5, 4.8) = 4.8.
        val minDf = min(5.0, dfRate * samples.size)

        regionalTileNodeIndexer.asMap()
            .forEach { (regionalTile, nodes) ->
                // How many documents share this text
                val df = nodes.mapTo(HashSet()) { it.ownerDocument.location }.size
                regionalTile.df = df.toDouble()
                // It's easy for a visual text node to retrieve the document frequency
                nodes.forEach { it.textDocFrequency = df.toDouble() }
                // Too unique text blocks share only in a few documents, so their df is low
                if (df >= minDf) {
                    dff.add(df)
                }
            }

        // With no df reaching the threshold, corpusSize is not set and the node frequencies stay
        // as raw counts; the dfs above 1 are only logged, largest first.
        if (dff.isEmpty()) {
            logger.warn("!!! No regional texts shared by ${samples.size} sample documents (df rate: $dfRate) !!!")
            if (logger.isInfoEnabled) {
                // manual calculate
                val dfs = TreeSet<Int>(reverseOrder())
                regionalTileNodeIndexer.asMap().values
                    .forEach { nodes ->
                        nodes.map { it.ownerDocument()?.location }.toHashSet().size.let {
                            if (it > 1) {
                                dfs.add(it)
                            }
                        }
                    }
                logger.info("Document frequency of regional texts: ${dfs.joinToString { "$it" }}")
            }

            return
        }

        // Get document size where a regional text shared on most times
        val documentSize = dff.mode

        // Put document size onto documents for later use; documents are not qualified yet, so the samples get it
        samples.values.forEach {
            // Set on the samples because qualification has not happened yet.
            it.document.corpusSize = samples.size
            it.document.extension.ownerBody?.attr("a-corpus-time", startTime.toString())
            it.document.extension.ownerBody?.attr("a-corpus-size", samples.size.toString())
        }

        // Normalize text node frequency according to the document size
        // The text node only shared by `documentSize` documents get text doc frequency 1
        regionalTileNodeIndexer.values().forEach {
            // Divides by the modal df: with a mode of 20, a node whose tile appears in 18
            // documents gets 0.9, and one in 20 documents gets 1.0.
            it.textDocFrequency /= documentSize
        }

        // Runs before qualification, so at this point the qualified list is normally still empty.
        reportDff(dff)
    }

    /**
     * When samples are not trusted, the first tile, in RegionalTile order, whose nodes span
     * exactly the modal number of distinct documents supplies documentUrls. Its documents are the
     * qualified ones. Without a dff, nothing qualifies.
     */
    private fun chooseQualifiedDocuments() {
        // Qualify documents start
        if (options.trustSamples) {
            qualifiedDocuments.addAll(samples.values)
        } else if (dff.isNotEmpty()) {
            // Find urls of qualified documents
            dff.mode.let { documentSize ->
                // documentSize counts documents, so the nodes of a tile are counted by their documents
                regionalTileNodeIndexer.asMap().values
                    .firstOrNull { nodes -> nodes.mapTo(HashSet()) { it.ownerDocument()?.location }.size == documentSize }
                    ?.mapNotNullTo(documentUrls) { it.ownerDocument()?.location }
            }

            // Keeps the samples' iteration order, limited to those whose location was recorded.
            samples.values.filter { it.document.location in documentUrls }
                .forEach { qualifiedDocuments.add(it) }
        }
        // Runs in every branch, so the samples can no longer be reached from this corpus.
        samples.clear()
    }

    /**
     * The mode of dff is the document size, and its count is the number of tiles that share it.
     * recoverableConfidence takes the mode percentage, which is logged multiplied by 100.
     */
    private fun reportDff(dff: Frequency<Int>) {
        val mostEntry = dff.mostEntry
        val documentSize = mostEntry.element
        val termCount = mostEntry.count

        recoverableConfidence = dff.getModePercentage()

        if (logger.isInfoEnabled) {
            logger.info("Total %d documents share %d terms out of %d counted (%4.2f%%)".format(
                documentSize, termCount, dff.totalFrequency, recoverableConfidence * 100
            ))
        }

        // The recoverable count is logged against samples.size, which is the sample count only
        // while samples has not yet been cleared.
        if (qualifiedDocuments.isNotEmpty()) {
            logger.info("Find %d/%d recoverable documents with confidence %4.2f%%"
                .format(qualifiedDocuments.size, samples.size, recoverableConfidence * 100))
            logger.info(dff.toReport("Term frequency of df report, `dff = tf(df, <df>)`:\n"))
        } else {
            logger.warn("No recoverable documents after pre-processing !!")
            logger.info(dff.toReport("Term frequency of df report, `dff = tf(df, <df>)`:\n"))
        }
    }

    private fun assembleLayoutLeftIndexer() {
        qualifiedDocuments.forEach { doc ->
            doc.temporaryInternalIndexers.moveLayoutLeftIndexerTo(layoutLeftIndexer)
        }
    }

    private fun assembleCaptionedElementIndexer() {
        qualifiedDocuments.forEach { doc ->
            doc.buildCaptionedElementIndexer()
            doc.temporaryInternalIndexers.moveCaptionedElementIndexerTo(captionedElementIndexer)
        }
    }

    /**
     * For each left-aligned group, the nodes ordered by top, takes the most frequent relative
     * path. If that path's node count is at least 80% of the qualified documents, every node of
     * the group is added as a LAYOUT component.
     */
    private fun findLayoutComponents() {
        if (qualifiedDocuments.isEmpty()) return

        if (layoutLeftIndexer.isEmpty) {
            // Throws when the indexer is empty, which means the layout indexer must be filled
            // whenever qualified documents exist.
            throw IllegalArgumentException("LayoutLeftIndexer should not be empty.")
        }

        layoutLeftIndexer.asMap().forEach { (key, nodes) ->
            val relativePaths = Frequency<String>()

            nodes.forEach { relativePaths.add(it.relativePath) }

            val topRelativePath = relativePaths.mostEntry

            val uniquePath = topRelativePath.element
            val count = topRelativePath.count
            // Counts nodes, not documents: with 10 documents, 9 nodes on the top path give 0.9 and
            // pass. Several nodes from one page can also push recall above 1.
            val recall = 1.0 * count / qualifiedDocuments.size
            if (recall >= 0.8) {
                nodes.forEach { node ->
                    val memo = "lay(${key})"
                    val document = node.ownerDocument() ?: return@forEach
                    val visualDocument = document.visualDocument ?: return@forEach
                    // Nodes without an owner document or VisualDocument are skipped. Only newly
                    // created components get the unique path and enter uniquePathComponents, under
                    // the group's top path even if their own path differs.
                    val (vc, created) = visualDocument.addComponentIfAbsent(node as Element, VisualComponentType.LAYOUT, memo)
                    if (vc != null && created) {
                        vc.uniquePath = uniquePath

                        uniquePathComponents.put(uniquePath, vc)
                    }
                }
            }
        }

        // Emptied here, which is what close requires.
        layoutLeftIndexer.clear()
    }

    private fun supplementComponents() {
        val relativePaths = qualifiedDocuments.flatMapTo(HashSet()) { it.components.map { vc -> vc.relativePath } }
        val existPaths = qualifiedDocuments.associate { it.baseURI to it.components.mapTo(HashSet()) { vc -> vc.relativePath } }
        logger.info("There are {} relative paths in {} qualified documents", relativePaths.size, qualifiedDocuments.size)

        val componentCandidateGroups = relativePaths.associateWith { path ->
            qualifiedDocuments.asSequence().filter { existPaths[it.baseURI]?.contains(path) == false }
                .mapNotNull { it.document.selectFirstOrNull(path) }.toList()
        }

        logger.info("There are {} node groups across the corpus, grouped by relative path", componentCandidateGroups.size)

        val addedComponentCount = AtomicInteger()
        componentCandidateGroups.forEach { (uniquePath, elements) ->
            val recall = 1.0 * elements.size / qualifiedDocuments.size
            if (recall >= 0.8) {
                elements.forEach { ele ->
                    val memo = "sup(${ele.alignedLeft})/${ele.vcTiles}"
                    val document = ele.ownerDocument() ?: return@forEach
                    val visualDocument = document.visualDocument ?: return@forEach
                    val (vc, _) = visualDocument.addComponentIfAbsent(ele, VisualComponentType.SUPPLEMENT, memo)
                    if (vc != null) {
                        addedComponentCount.incrementAndGet()
                        vc.uniquePath = uniquePath

                        uniquePathComponents.put(uniquePath, vc)
                    }
                }
            }
        }

        logger.info("Supplemented {} components", addedComponentCount)
    }

    private fun arrangeComponents() {
        qualifiedDocuments.forEach {
            it.buildComponentTree()
            it.arrangeComponents()
        }
    }

    /**
     * Logs the component count of each document in descending order, and prints a table of the
     * components from verbose documents only. The local samples hides the field.
     */
    private fun reportComponents() {
        val messages = qualifiedDocuments.map { it.components.size }.sortedDescending().joinToString()
        logger.info("Recognized components in each document: $messages")
        taskLogger.info("Recognized components in each document: $messages")

        val samples = qualifiedDocuments.filter { it.verbose }.flatMap { it.components }
        val rs = VisualComponent.toResultSet(samples, options)
        val sb = StringBuilder("Show ${samples.size} sample components:\n")
        ResultSetFormatter(rs, withHeader = true, out = sb).format()
        taskLogger.info(sb.toString())

        // Lists each natural component name once.
        if (naturalComponents.isNotEmpty()) {
            val names = naturalComponents.mapTo(HashSet()) { it.name }
            logger.info("Total {} natural components: {}", naturalComponents.size, names)
        } else {
            logger.info("No natural components")
        }
    }

    private fun analysisVariables() {
        qualifiedDocuments.forEach { doc -> analysisVariables(doc) }
    }

    private fun analysisVariables(doc: VisualDocument) {
        doc.components.forEach { c ->
            c.findVariables()
            
            if (doc.verbose && taskLogger.isDebugEnabled) {
                val segments = c.variables.asMap()
                    .map { (k, v) -> "<${k.cleanText} : ${v.joinToString { it.cleanText }}>" }
                    .joinToString()
                if (segments.isNotBlank()) {
                    taskLogger.debug(segments)
                }
            }
        }
    }

    private fun annotateNodes() {
        qualifiedDocuments.filter { it.verbose }.forEach { doc ->
            annotateNodes(doc.featuredDocument, options)
        }
    }

    private fun simplifyAnnotations() {
        qualifiedDocuments.filter { it.verbose }.forEach { doc ->
            simplifyAnnotations(doc.featuredDocument, options)
        }
    }

    private fun validateFeatures() {
        try {
            qualifiedDocuments.filter { it.verbose }.forEach {
                it.validateFeatures()
            }
        } catch (e: Exception) {
            logger.error(e.stringify())
        }
    }

    /**
     * Four indexes that are only created and cleared in this class; close is what clears them.
     */
    private class UnusedData {
        val orderedRegionalTextNodeIndexer = TreeMap<TextNode, OrderedRegionalTileNode>(nodePositionComparator)

        /**
         * Constant node indexer in the entire corpus
         *
         * @value captioned element
         * */
        val constantCaptionedElementIndexer = TreeMultimap.create<Int, Element>(naturalOrder(), nodeComparator)

        val pseudoConstantTextBlockIndexer = TreeMultimap.create<Int, Element>(naturalOrder(), nodeComparator)

        val categorizedTextNodeIndexer = TreeMultimap.create<String, TextNode>(naturalOrder(), nodeComparator)

        fun clear() {
            orderedRegionalTextNodeIndexer.clear()
            constantCaptionedElementIndexer.clear()
            pseudoConstantTextBlockIndexer.clear()
            categorizedTextNodeIndexer.clear()
        }
    }

    companion object {
        /**
         * A shared corpus with the NIL url, no samples and an empty config;
         * calculateCorpusFeatures on it stops with the too-few-samples warning.
         */
        val EMPTY = AnalysablePageCorpus(HNormUrl.NIL, mutableMapOf(), ImmutableConfig.EMPTY)
    }
}
