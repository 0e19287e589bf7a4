/*
 * Builds an OpenMapTable from one tile-cluster group over a page corpus, with a title column, one
 * column per qualified cluster and a URL column, and one row per page keyed by its normalized URL.
 * tabulate drives the work: it fills table-level data and column statistics, builds an XSQL query
 * from the cluster columns' hyper paths, creates rows, fills the cluster cells in the format
 * chosen by cellType, and finally writes the title and URL cells. The lazily computed
 * qualifiedClusters list is shared by every step, and its order fixes the column order. Rows have
 * to exist before the plain-text, database and HTML cell builders run, because those builders skip
 * pages that have no row.
 */
package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.OpenMapTable.Cell
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.usfLazy
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.features.defined.CH
import ai.torrovo.pulsar.dom.select.selectFirstTextOrNull
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.exportPaths
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.location
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.nodes.node.ext.normalizedURI
import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.slimHtml
import ai.torrovo.pulsar.dom.nodes.node.ext.uniqueName
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.isImage
import ai.torrovo.pulsar.dom.nodes.node.ext.isMoneyLike
import ai.torrovo.pulsar.dom.nodes.node.ext.isNumeric
import ai.torrovo.scent.analysis.ML_VI
import ai.torrovo.scent.common.options.CellType
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.HyperPath
import ai.torrovo.scent.dom.nodes.HyperPathBuilder
import ai.torrovo.scent.dom.nodes.node.ext.alignedCenterY
import ai.torrovo.scent.dom.nodes.node.ext.alignedTop
import ai.torrovo.scent.dom.nodes.node.ext.geoOrder
import ai.torrovo.scent.dom.nodes.node.ext.ownerComponent
import ai.torrovo.scent.dom.nodes.node.ext.path
import ai.torrovo.scent.dom.nodes.node.ext.pid
import ai.torrovo.scent.dom.nodes.node.ext.textDocFrequency
import ai.torrovo.scent.entities.TableData
import ai.torrovo.scent.entities.data
import ai.torrovo.scent.entities.tip
import ai.torrovo.scent.ml.unsupervised.TileCluster
import ai.torrovo.scent.ml.unsupervised.TileClusterGroup

import com.google.common.base.Strings

import org.apache.commons.lang3.StringUtils
import org.jsoup.nodes.Node

/**
 * Processes the corpus by page tiles and builds a table that allows users to see the data at their fingertips.
 * */
class PageCorpusTabulator(
        private val corpus: AnalysablePageCorpus,
        private val clusterGroup: TileClusterGroup,
        private val groupIndex: Int,
        private val cellType: CellType = CellType.SLIM_HTML
) {
    private val logger = getLogger(PageCorpusTabulator::class)

    private val portalUrl get() = corpus.portalUrl
    /**
     * This is read through portalUrl on every access, and the cast throws ClassCastException when
     * the options are not HarvestOptions.
     */
    private val options get() = portalUrl.options as HarvestOptions
    private val command get() = "$portalUrl ${options.args}"
    private val documentSize get() = corpus.qualifiedDocuments.size
    private val qualifiedRate = 0.5
    /**
     * A cluster qualifies when it has at least this many points: 10 documents give 5.0, while 3
     * documents give 1.5, which is raised to 2.0.
     */
    private val qualifiedSize get() = Math.max(qualifiedRate * documentSize, 2.0)
    /**
     * This is computed once on first use, so it reflects the corpus and options as they are at
     * that moment.
     */
    private val qualifiedClusters by usfLazy { computeQualifiedClusters() }

    fun tabulate(): OpenMapTable {
        // An empty corpus, an empty group or a constant group yields a zero-column table with no
        // data or rows.
        if (corpus.qualifiedDocuments.isEmpty() || clusterGroup.isEmpty() || clusterGroup.isConstant) {
            return OpenMapTable(0)
        }

        // title + clusters + URL
        val numColumns = 1 + qualifiedClusters.size + 1
        val score = clusterGroup.score
        val table = OpenMapTable(numColumns, groupIndex)

        // With no qualified clusters, the table has just its two columns (title and URL), with no
        // data and no rows.
        if (qualifiedClusters.isEmpty()) {
            return table
        }

        // The ordering check only logs warnings, so it runs only when debug output would show
        // them.
        if (logger.isDebugEnabled) {
            validateClusterOrder()
        }

        // Each distinct selector2 keeps the uniqueName of the first component element that has it.
        val recognizedComponents = corpus.componentElements
                .distinctBy { it.path.selector2 }
                .map { it.path.selector2 to it.uniqueName }

        // make common suffix less distractible
        val sampleComponent = qualifiedClusters.first().components.first()
        // Comparing the titles of two pages from the first cluster finds a shared site suffix. For
        // example, "Phone A - Shop" and "Phone B - Shop" give "- Shop", which fillSpecialRowCells
        // later strips from every row title.
        val sampleComponent2 = qualifiedClusters.first().components.find {
            it.ownerDocument.title() != sampleComponent.ownerDocument.title()
        }
        var commonSuffix = ""
        if (sampleComponent2 != null) {
            val pid1 = sampleComponent.pid
            val pid2 = sampleComponent2.pid
            // Components whose documents have different titles must have different pids; require
            // throws IllegalArgumentException otherwise.
            require(pid1 != pid2)

            val title1 = sniffTitle(sampleComponent)
            val title2 = sniffTitle(sampleComponent2)
            commonSuffix = Strings.commonSuffix(title1, title2).trim()
        }

        // setup the table
        val hyperPath = qualifiedClusters
                .flatMap { it.components }
                .let { HyperPathBuilder(it).build() }
        // The hyper path passed in is built from the components of all qualified clusters
        // together, so it spans every cluster column.
        table.data = TableData(
                hyperPath = hyperPath.path,
                alignedTop = sampleComponent.alignedTop,
                name = sampleComponent.name,
                score = score.toString(),
                numClusters = clusterGroup.clusters.size,
                numQualifiedClusters = qualifiedClusters.size,
                distortion = clusterGroup.distortion,
                documentSize = documentSize,
                dataTypeStatistics = clusterGroup.dataTypeStatistics,
                clusterTaskStatus = clusterGroup.clusterTaskStatus,
                clusterGroupMetrics = clusterGroup.metrics,
                microP = clusterGroup.microP,
                microR = clusterGroup.microR,
                microF1 = clusterGroup.microF1,
                macroP = clusterGroup.macroP,
                macroR = clusterGroup.macroR,
                macroF1 = clusterGroup.macroF1,
                ff = clusterGroup.numFineFields,
                ffr = clusterGroup.fineFieldRate,
                titleSuffix = commonSuffix,
        )
        // The URLs and recognized components are added after construction, onto the collections
        // that TableData already holds.
        table.data.let {
            it.urls.addAll(corpus.documentUrls)
            it.recognizedComponents.addAll(recognizedComponents)
        }

        // Column 0 is the title column, columns 1 to n follow qualifiedClusters order, and the
        // last column is the URL column.
        updateTitleColumnAttributes(table.columns.first())
        // the first column is title column
        qualifiedClusters.forEachIndexed { index, cluster ->
            updateColumnAttributes(cluster, table.columns[index + 1])
        }
        updateURLColumnAttributes(table.columns.last())
        val sampleUrl = corpus.documentUrls.firstOrNull() ?: "http://example.com"
        // This has to run after updateColumnAttributes, because the query reads the hyperPath that
        // each column was given there.
        table.data.xsql = createXSQL(table, sampleUrl, hyperPath)

        // initRows creates the rows, fillRowCells writes the cluster cells into them, and
        // fillSpecialRowCells then writes columns 0 and last, so this order must be kept.
        initRows(table)
        fillRowCells(table)
        fillSpecialRowCells(table)

        return table
    }

    /**
     * Only columns with a non-blank hyperPath become select items, and in this class only the
     * cluster columns get one. A column named n with path p becomes the line "dom_first_text(dom,
     * 'p') as `n`". The items are joined with a comma and newline, and the FROM clause loads the
     * URL restricted to restrictPath.
     */
    private fun createXSQL(table: OpenMapTable, url: String, restrictPath: HyperPath): String {
        return buildString {
            append("select ")
            appendLine()
            val columns = table.columns.filter { it.data.hyperPath.isNotBlank() }
            table.columns
                    .filter { it.data.hyperPath.isNotBlank() }
                    .map { it.name to it.data.hyperPath }
                    .joinTo(this, separator = ",\n") { (name, path) ->
                        "    dom_first_text(dom, '$path') as `$name`"
                    }
            appendLine()
            append("from load_and_select('$url', '$restrictPath');")
            appendLine()
        }
    }

    /**
     * Columns are named here, after XSQL generation, so the query never refers to "Title" or
     * "URL".
     */
    private fun fillSpecialRowCells(table: OpenMapTable) {
        table.columns.first().name = "Title"
        table.columns.last().name = "URL"
        val commonSuffix = table.data.titleSuffix
        val isPlainText = cellType == CellType.PLAIN_TEXT

        // Each row's title is recomputed from its component's document with the common suffix
        // removed, which replaces the raw title stored by initRows.
        table.rows.forEach { row ->
            row.data.title = sniffTitle(row.data.component, commonSuffix)
            row.setValue(0, buildTitleCell(row.data.location, row.data.title, textOnly = isPlainText))

            // With 3 qualified clusters there are 5 columns, so the URL goes at index 4.
            val lastColumnIndex = table.numColumns - 1
            when (cellType) {
                CellType.DATABASE -> row.setValue(lastColumnIndex, buildLinkCell(row.data.location))
                CellType.PLAIN_TEXT -> row.setValue(lastColumnIndex, row.data.location)
                else -> row.setValue(lastColumnIndex, "<a href='${escapeHtml(row.data.location)}' target='_blank' class='_hidden'>detail&gt;</a>")
            }
        }
    }

    /**
     * Clusters are sorted by order, so a drop in geoOrder between the first points of neighbouring
     * clusters is logged, together with the alignedCenterY, x, width and height of each node.
     */
    private fun validateClusterOrder() {
        qualifiedClusters.zipWithNext().forEach { (c1, c2) ->
            val n1 = c1.points.first().node
            val n2 = c2.points.first().node

            val o1 = n1.geoOrder
            val o2 = n2.geoOrder
            if (o1 > o2) {
                logger.warn("Unexpected cluster order")
                logger.warn(n1.uniqueName + " ($o1)\t\t" + n2.uniqueName + " ($o2)")
                logger.warn(String.format("%10d%10d%10d%10d", n1.alignedCenterY, n1.x, n1.width, n1.height))
                logger.warn(String.format("%10d%10d%10d%10d", n2.alignedCenterY, n2.x, n2.width, n2.height))
            }
        }
    }

    /**
     * The fallback chain is the document title, then the first title element's text, then the
     * first h1 text, then "[Title]", and the suffix is removed from whichever is chosen. A null
     * node or a missing owner document gives "[Title]" with no suffix removed.
     */
    private fun sniffTitle(n: Node?, titleSuffix: String = ""): String {
        return n?.ownerDocument()?.let { doc ->
            (doc.title().takeIf { it.isNotBlank() }
                    ?: doc.selectFirstTextOrNull("title")
                    ?: doc.selectFirstTextOrNull("h1")
                    ?: "[Title]").removeSuffix(titleSuffix)
        } ?: "[Title]"
    }

    private fun updateTitleColumnAttributes(column: OpenMapTable.Column) {
        // Titles come only from the first qualified cluster, one per point, so a page with several
        // points there is counted several times.
        val titles = qualifiedClusters
                .first()
                .points
                .map { sniffTitle(it.node) }
        // The total is divided by the number of titles. With 120 title
        // characters and 5 titles, aveLen is 24.0.
        val aveLength = titles.sumBy { it.length } / titles.size.toDouble()

        column.data.display = "title"
        column.data.aveLen = aveLength
    }

    private fun updateURLColumnAttributes(column: OpenMapTable.Column) {
        column.data.display = "URL"
    }

    /**
     * Fills one cluster column with cluster labels, path and URL frequencies, text statistics,
     * type flags and confusion-matrix metrics.
     */
    private fun updateColumnAttributes(cluster: TileCluster, column: OpenMapTable.Column) {
        val points = cluster.points
        val sampleElement = points.first().node
        val urlFreq = points.mapTo(Frequency<String>()) { it.node.location }
        val pathFreq = points.mapTo(Frequency<String>()) { it.node.path.selector2 }
        val m = cluster.confuseMatrix

        column.data.let {
            // A label of 7 gives the column prediction "c07".
            it.prediction = String.format("c%02d", cluster.label)
            it.display = sampleElement.name
            it.cName = cluster.names.toString()
            it.mlLabel = cluster.mlLabel
            val numPaths = pathFreq.elementSet().size
            it.numPath = numPaths
            val mostEntry = pathFreq.mostEntry
            it.path1 = mostEntry.element?.toString() ?: ""
            it.numPath1 = mostEntry.count
            // path2 is set only when there is more than one distinct selector. With a single path,
            // path1 and path2 would otherwise describe the same entry.
            if (numPaths > 1) {
                val leastEntry = pathFreq.leastEntry
                it.path2 = leastEntry.element?.toString() ?: ""
                it.numPath2 = leastEntry.count
            }
            // aveLen is the mean CH feature value of the cluster's nodes, for example (10 + 20 +
            // 30) / 3 = 20.0.
            it.aveLen = points.sumByDouble { it.node.extension.features[CH] }.div(points.size)
            // This keeps the lowest textDocFrequency among the points, and is 0.0 only when there
            // are no points.
            it.minFreq = points.minByOrNull { it.node.textDocFrequency }?.node?.textDocFrequency ?: 0.0
            it.numUri = urlFreq.size
            // This is the largest number of this cluster's points that share one page location.
            it.maxUrlFreq = urlFreq.mostEntry.count.toDouble()
            it.distortion = cluster.distortion
            it.isInt = cluster.isInt
            it.isFloat = cluster.isFloat
            it.isNumeric = cluster.isNumeric
            it.isNumericLike = cluster.isNumericLike
            it.isMoneyLike = cluster.isMoneyLike
            it.isLazy = cluster.isLazy
            it.tp = m.tp
            it.fp = m.fp
            it.fn = m.fn
            it.tn = m.tn
            it.precision = m.precision
            it.recall = m.recall
            it.f1 = m.f1
            it.hyperPath = cluster.hyperPath.path
        }
    }

    /**
     * Pages are indexed by the pid of their body, which is matched against the pid keys in each
     * cluster's pagePoints.
     */
    private fun initRows(table: OpenMapTable) {
        val pageModels = corpus.qualifiedDocuments.associateBy { it.body.pid }

        val ns = LinkedHashSet<Int>()
        qualifiedClusters
                .forEach { cluster ->
                    cluster.pagePoints.entries.forEach {
                        // The cast throws ClassCastException if a pagePoints key is not an Int.
                        val pid = it.key as Int
                        val points = it.value

                        // A pid already found to have no page is not looked up again.
                        if (ns.contains(pid)) {
                            return@forEach
                        }

                        val page = pageModels[pid]
                        val d = page?.document
                        if (d == null) {
                            // the page is not included in the current corpus
                            ns.add(pid)
                            return@forEach
                        }

                        // A page without a normalized URI gets no row, so its cells are skipped
                        // later by the row builders.
                        val normalUrl = d.normalizedURI ?: return@forEach
                        // When the location does not start with "http", the document's base URI is
                        // used as the link instead.
                        val url = d.location.takeIf { it.startsWith("http") } ?: d.baseUri()

                        points.forEach { p ->
                            val component = p.node.ownerComponent ?: return@forEach

                            // Rows are keyed by the normalized url, as the cell builders look them up. The first
                            // component seen for a page fills the row, and later points from the same page leave it unchanged.
                            table.computeIfAbsent(normalUrl) { row ->
                                row.data.ownerTable = table
                                row.data.component = component
                                row.data.pid = pid
                                row.data.normalizedUrl = normalUrl
                                row.data.location = url
                                row.data.title = d.title()
                                row.data.exportPath = d.exportPaths.annotatedView.toString()
                                row.data.tilePath = d.exportPaths.tileView.toString()
                                row.data.entityPath = d.exportPaths.entityView.toString()
                            }
                        }
                    }
                }

        if (ns.isNotEmpty()) {
            // The count is of page ids that had no matching qualified document, not of nodes.
            logger.warn("There {} nodes can not find owner document", ns.size)
        }
    }

    /**
     * SLIM_HTML is also the constructor's default, and any cell type not listed here gets cells
     * that hold the nodes themselves.
     */
    private fun fillRowCells(table: OpenMapTable) {
        when (cellType) {
            CellType.DATABASE -> buildDatabaseRows(table)
            CellType.PLAIN_TEXT -> buildPlainTextRows(table)
            CellType.SLIM_HTML -> buildHtmlRows(table)
            else -> buildNodeRows(table)
        }
    }

    /**
     * Each cell wraps the node itself and gets ML_VI set to "x y width height", for example "10 20
     * 300 40". A node's own L attribute is copied onto the cell. Otherwise, if the cluster has an
     * ML label, the cell is marked disabled.
     */
    private fun buildNodeRows(table: OpenMapTable) {
        qualifiedClusters.forEachIndexed { index0, cluster ->
            val index = index0 + 1 // the first column is title column
            cluster.points.forEach { p ->
                val url = p.node.ownerDocument.normalizedURI ?: return@forEach

                // Rows are obtained through computeIfAbsent with the normalized URL only, without
                // the row setup that initRows applies.
                val row = table.computeIfAbsent(url)
                val node = p.node
                val cellValue = OpenMapTable.Cell(index, node).also {
                    it.attributes[ML_VI] = String.format("%s %s %s %s", node.x, node.y, node.width, node.height)

                    val clusterLabel = cluster.mlLabel
                    val annotatedLabel = node.attr("L")
                    if (annotatedLabel.isNotBlank()) {
                        it.attributes["L"] = annotatedLabel
                    } else if (clusterLabel.isNotBlank()) {
                        it.attributes["disabled"] = "disabled"
                    }
                }
                row[index] = cellValue
            }
        }
    }

    /**
     * Several points of one cluster on the same page are merged into one cell by getText, which
     * appends each new text to the cell's previous value.
     */
    private fun buildPlainTextRows(table: OpenMapTable) {
        qualifiedClusters.forEachIndexed { index, cluster ->
            val c = index + 1 // the first column is title column
            cluster.points.forEach { p ->
                val row = table.get(p.node.ownerDocument.normalizedURI ?: return@forEach)
                // pages without a row are skipped
                row?.let { it[c] = Cell(c, getText(it[c], p.node)) }
            }
        }
    }

    /**
     * This builds the same merged text cells as the plain-text builder. The two cell types differ
     * only in the title and URL cells written by fillSpecialRowCells.
     */
    private fun buildDatabaseRows(table: OpenMapTable) {
        qualifiedClusters.forEachIndexed { index, cluster ->
            val c = index + 1 // the first column is title column
            cluster.points.forEach { p ->
                val row = table.get(p.node.ownerDocument.normalizedURI ?: return@forEach)
                // pages without a row are skipped
                row?.let { it[c] = Cell(c, getText(it[c], p.node)) }
            }
        }
    }

    /**
     * When showTip is on, each cell's tip is the node's geoOrder with three decimals. A merged
     * cell keeps only the tip of its last point.
     */
    private fun buildHtmlRows(table: OpenMapTable) {
        qualifiedClusters.forEachIndexed { index, cluster ->
            val c = index + 1 // the first column is title column
            cluster.points.forEach { p ->
                val row = table.get(p.node.ownerDocument.normalizedURI ?: return@forEach)
                // pages without a row are skipped
                row?.let {
                    val cell = Cell(c, getSlimHtml(it[c], p.node))
                    if (options.showTip) {
                        cell.tip = String.format("%.3f", p.node.geoOrder)
                    }
                    it[c] = cell
                }
            }
        }
    }

    /**
     * URLs longer than 80 characters become an escaped link whose text is shortened to 80
     * characters with ".." in the middle. Shorter URLs are returned unchanged as plain text.
     */
    private fun buildLinkCell(location: String): String {
        return location.let { url ->
            if (url.length > 80) {
                "<a href='${escapeHtml(url)}' target='_blank'>${escapeHtml(StringUtils.abbreviateMiddle(url, "..", 80))}</a>"
            } else {
                url
            }
        }
    }

    private fun buildTitleCell(location: String, title: String, displayLength: Int = 150, textOnly: Boolean = true): String {
        // Titles are cut to 150 characters by abbreviate, and a blank title shows as "[Title]".
        val displayTitle = title.let { StringUtils.abbreviate(it, displayLength) }.ifBlank { "[Title]" }
        // In link form, the tooltip keeps the full title while the link text shows the shortened
        // one.
        return if (textOnly) {
            displayTitle
        } else {
            "<a href='${escapeHtml(location)}' title='${escapeHtml(title)}' target='_blank'>${escapeHtml(displayTitle)}</a>"
        }
    }

    /**
     * Both quote characters are escaped because the generated attributes use single quotes. For
     * example, "a<b" becomes "a&lt;b".
     */
    private fun escapeHtml(s: String): String {
        // The buffer starts at the input length and grows whenever an entity makes the output
        // longer.
        return buildString(s.length) {
            for (ch in s) {
                when (ch) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\'' -> append("&#39;")
                    else -> append(ch)
                }
            }
        }
    }

    /**
     * Images contribute their absolute src, anchors their absolute href, and other nodes their
     * clean text.
     */
    private fun getText(lastValue: Any?, node: Node): String {
        // A previous value "A" and new text "B" give "A\t\nB". A blank previous value makes
        // lastText blank, so only the new text is returned.
        val lastText = if (lastValue != null) "${lastValue.toString().trim()}\t" else ""
        val text = when {
            node.isImage -> node.attr("abs:src")
            node.isAnchor -> node.attr("abs:href")
            else -> node.cleanText
        }

        return if (lastText.isNotBlank()) {
            "$lastText\n$text"
        } else {
            text
        }
    }

    private fun getRichText(lastValue: Any?, node: Node): String {
        val lastText = if (lastValue != null) "${lastValue.toString().trim()}\t" else ""
        val text = when {
            node.isImage -> node.slimHtml
            node.isAnchor -> node.slimHtml
            node.isNumeric -> "<em class='numeric'>${node.cleanText}</em>"
            node.isMoneyLike -> "<em class='money'>${node.cleanText}</em>"
            else -> node.cleanText
        }

        return if (lastText.isNotBlank()) {
            "$lastText\n$text"
        } else {
            text
        }
    }

    /**
     * When the combined text is blank, an empty cell is returned even if the node has HTML.
     */
    private fun getSlimHtml(lastValue: Any?, node: Node): String {
        val text = getText(lastValue, node)
        if (text.isBlank()) {
            return ""
        }

        val lastStrValue = if (lastValue != null) "${lastValue.toString().trim()}\n" else ""
        val value = node.slimHtml
        // The previous value and the node's slim HTML are split into lines. The first three stay
        // visible and the rest are wrapped in a hidden div, so a 4-line result hides only its
        // fourth line.
        val values = (lastStrValue + value).split("\n")
        val visibleValues = values.take(3).joinToString("\n")
        var hiddenValues = values.drop(3).joinToString("\n")
        if (hiddenValues.isNotEmpty()) {
            hiddenValues = "<div class='hidden'>$hiddenValues</div>"
        }
        return "$visibleValues$hiddenValues"
    }

    /**
     * Clusters are kept if they have enough points and pass the image filter, which keeps image
     * clusters only when showImage is set. The survivors are then sorted by their order, which
     * fixes the column order.
     */
    private fun computeQualifiedClusters(): List<TileCluster> {
        return clusterGroup.clusters
                .filter { it.points.size >= qualifiedSize }
                .filter { options.showImage || !it.isImage }
                .sortedBy { it.order }
    }
}
