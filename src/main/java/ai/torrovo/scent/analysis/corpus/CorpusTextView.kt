/*
 * Writes plain-text reports about a page corpus and its clustering diagnostics into the corpus
 * report directory, and prints feature tables for one document to standard output. build() saves
 * the corpus abstract first, then one report per diagnotor, named by its position in the list.
 * Each diagnotor report holds a pairwise centroid distance matrix, distance summaries and
 * distortions; when a widest cluster with a sample point exists, it also holds that sample's text,
 * the seed nodes of seed-sensitive clusters and each inspector's own output. Per-document
 * abstracts list components, large connected sets of the document graph and induced indicator
 * values for tracking selectors. Text is collected in a StringBuilder that a caller may pass in so
 * that output is appended to its own buffer.
 */
package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.math.geometric.getStr
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.defined.A
import ai.torrovo.pulsar.dom.features.defined.IMG
import ai.torrovo.pulsar.dom.features.defined.TN
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.exportPaths
import ai.torrovo.pulsar.dom.nodes.node.ext.formatFeatures
import ai.torrovo.pulsar.dom.nodes.node.ext.canonicalName
import ai.torrovo.pulsar.dom.nodes.node.ext.caption
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.location
import ai.torrovo.pulsar.dom.nodes.node.ext.numAnchors
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.uniqueName
import ai.torrovo.pulsar.dom.nodes.node.ext.isHidden
import ai.torrovo.pulsar.dom.nodes.node.ext.isImage
import ai.torrovo.scent.analysis.diagnosis.ClusterTaskDiagnotor
import ai.torrovo.scent.dom.features.defined.ATH
import ai.torrovo.scent.dom.features.defined.ATW
import ai.torrovo.scent.dom.features.defined.CTN
import ai.torrovo.scent.dom.features.defined.ITH
import ai.torrovo.scent.dom.features.defined.ITW
import ai.torrovo.scent.dom.features.defined.D
import ai.torrovo.scent.dom.nodes.GraphBuilder
import ai.torrovo.scent.dom.nodes.node.ext.captionDocFrequency
import ai.torrovo.scent.dom.nodes.node.ext.export
import ai.torrovo.scent.dom.nodes.node.ext.anchorAverageHeight
import ai.torrovo.scent.dom.nodes.node.ext.anchorAverageWidth
import ai.torrovo.scent.dom.nodes.node.ext.imageAverageHeight
import ai.torrovo.scent.dom.nodes.node.ext.imageAverageWidth
import ai.torrovo.scent.dom.nodes.node.ext.path
import ai.torrovo.scent.dom.nodes.node.ext.textDocFrequency
import ai.torrovo.scent.ml.NodePoint
import ai.torrovo.scent.ml.unsupervised.SeedSensitiveCluster
import java.nio.file.Path
import java.time.LocalDateTime
import org.apache.commons.math3.util.FastMath
import org.jgrapht.alg.connectivity.ConnectivityInspector
import org.jsoup.nodes.Element

/**
 * Textual view of a web corpus, a web site or a web page
 * */
class CorpusTextView(
        val corpus: AnalysablePageCorpus,
        val diagnotors: List<ClusterTaskDiagnotor>
) {
    /**
     * A getter rather than a stored value, so every access reads the corpus's current report
     * directory.
     */
    private val reportDirectory get() = corpus.reportDirectory

    fun build() {
        var o = abstractOf(corpus)
        var filename = "corpus-textual-abstract.txt"
        var path = reportDirectory.resolve(filename)
        AppFiles.saveTo(o, path, true)

        diagnotors.forEachIndexed { i, diagnotor ->
            o = abstractOf(diagnotor)
            // The diagnotor's list index names the file, so the first diagnotor writes
            // c0-component-clustering-report.txt, the second c1-..., and so on.
            filename = "c$i-component-clustering-report.txt"
            path = reportDirectory.resolve(filename)
            AppFiles.saveTo(o, path, true)
        }
    }

    private fun abstractOf(diagnotor: ClusterTaskDiagnotor, sb: StringBuilder = StringBuilder()): StringBuilder {
        val centroids = diagnotor.centroids
        sb.appendLine("Clusters diagnotor\n")
        sb.appendLine(LocalDateTime.now())
        sb.appendLine()
        sb.appendLine("Total ${centroids.size} clusters")
        // first() throws NoSuchElementException when the cluster group has no clusters, so a
        // report needs at least one cluster.
        sb.appendLine("Url of random sample page: \n" + diagnotor.clusterGroup.clusters.first().sample.node.location)
        sb.appendLine()

        sb.appendLine("Inter cluster distance matrix: ")
        // One right-aligned, 10-wide column per centroid index; for three centroids the header
        // reads 0, 1 and 2 in columns after a 10-space row-label gap.
        val header1 = (0..centroids.size - 1).joinToString("") { "%10d".format(it) }
        sb.appendLine(" ".repeat(10) + header1)
        centroids.forEachIndexed { i, p1 ->
            sb.append("%10d".format(i))
            centroids.forEachIndexed { j, p2 ->
                if (i < j) {
                    sb.append("%10.4f".format(diagnotor.distance(p1, p2)))
                } else {
                    sb.append("%10s".format("-"))
                }
            }
            sb.appendLine()
        }
        sb.appendLine()

        sb.appendLine("Inter cluster distance summaries: ")
        // Each summary entry is rendered as "(i,j):distance" with two decimals, padded to 15
        // characters, after the type padded to 20.
        diagnotor.distanceSummary.forEach { (type, summary) ->
            val s = summary.map { "(%d,%d):%.2f".format(it.i, it.j, it.distance) }
                    .joinToString("") { "%-15s".format(it) }
            sb.appendLine("%-20s".format(type) + s)
        }
        sb.appendLine()

        sb.appendLine("Distortions: ")
        // Clusters are listed from largest to smallest distortion and separated by tabs, so the
        // worst-fitting cluster comes first.
        sb.append(diagnotor.clusterGroup.clusters.sortedByDescending { it.distortion }
                .joinToString("\t") { "#%d: %-10.4f".format(it.label, it.distortion) })
        sb.append("\n\n")

        // The block runs only when a widest cluster exists, it has a cluster, and that cluster's
        // first element is non-null; otherwise the report ends after the distortions.
        diagnotor.widestCluster?.cluster?.let { widestCluster ->
            (widestCluster.first as NodePoint?)?.let { sample ->
                val widest = diagnotor.widestCluster ?: return sb
                sb.append("Widest cluster (diameter: ${widest.diameter}, distortion: ${widest.cluster.distortion}) ")
                sb.append("\n")
                sb.append(sample.node.path.selector3)
                sb.append("\n")
                sb.append(">>>")
                sb.append("\n")
                sb.append(sample.node.cleanText)
                sb.append("\n")
                sb.append("<<<")
                sb.append("\n")
                sb.append("\n")

                sb.append("Components: ")
                sb.append("\n")

                // Only inspectors whose cluster is a SeedSensitiveCluster contribute rows. Seed
                // nodes are ordered by document sequence and numbered from 1, and the df column
                // shows the larger of caption and text document frequency.
                val components = diagnotor.inspectors.mapNotNull { it.cluster as? SeedSensitiveCluster }
                        .map { it.seed.node }.sortedBy { it.sequence }
                        .mapIndexed { j, n ->
                            "%d\t%d\t%50s\t[df:%.2f]\t%s\t%s".format(j + 1,
                                    n.sequence,
                                    n.path.selector2,
                                    FastMath.max(n.captionDocFrequency, n.textDocFrequency),
                                    getStr(n.rectangle), n.cleanText)
                        }
                components.forEach {
                    sb.append(it)
                    sb.append("\n")
                }

                // Every inspector gets a section here, including those skipped in the component
                // list, headed by its list index and cluster label; show() appends straight into
                // the same builder.
                diagnotor.inspectors.forEachIndexed { j, inspector ->
                    sb.append("\n\n$j.\t===================== c${inspector.cluster.label} ======================")
                    sb.append("\n")
                    inspector.show(sb = sb)
                }
            }
        }

        return sb
    }

    /**
     * Returns nothing, so its text is only visible through a builder the caller passes in.
     */
    private fun componentsAbstractOf(doc: VisualDocument, sb: StringBuilder = StringBuilder()) {
        val path = doc.document.exportPaths.annotatedView
        sb.append('\n').append(doc.location)
                .append('\n').append(doc.components.size)
                .append('\n').append(doc.components.joinToString { it.name })
                .append('\n').appendLine(path)
    }

    private fun abstractOf(corpus: AnalysablePageCorpus, sb: StringBuilder = StringBuilder()): StringBuilder {

        return sb
    }

    private fun saveAbstractOf(document: VisualDocument, directory: Path) {
        val report = abstractOf(document)
        // The file name comes from the document location via AppPaths.fromUri and is saved under
        // an "abstract" subdirectory of the given directory with a .txt suffix.
        val filename = AppPaths.fromUri(document.location)
        val path = directory.resolve("abstract").resolve("$filename.txt")
        AppFiles.saveTo(report.toString().toByteArray(), path, true)
    }

    private fun abstractOf(doc: VisualDocument, sb: StringBuilder = StringBuilder()): StringBuilder {
        sb.append("\n== Components ==")

        run {
            sb.appendLine()
            var format = "%10s%10s%60s" + "%15s".repeat(5)
            sb.appendLine(format.format("", "sequence", "name", "descend", "caption", "df", "type", "tabular"))
            format = "%10d%10d%60s%15.2f%15d%15.2f%15s"
            doc.components.forEachIndexed { i, it ->
                val ele = it.element
                val line = format.format(i + 1, ele.sequence, ele.path.selector2,
                        ele.extension.features[D], ele.caption.length, ele.textDocFrequency, it.pattern)
                sb.appendLine(line)
            }
        }

        sb.appendLine("\n== Connected sets ==")
        run {
            val graphBuilder = GraphBuilder(doc.body)
            val graph = graphBuilder.build()
            val connectedSets = ConnectivityInspector(graph).connectedSets()
            // Only connected sets with more than four vertices are reported. Within a set, only
            // vertices carrying a node are counted and sorted, so the line shows size/nodeCount
            // such as 6/9, plus the parents of the first and last node.
            connectedSets.filter { it.size > 4 }.forEach { nodeVertices ->
                val vertices = nodeVertices.asSequence().filter { it.hasNode() }.sorted()
                val size = vertices.count()
                // first() needs at least one vertex with a node in the set, and the non-null
                // assertions need a node and a parent.
                val first = vertices.first().data.node!!.parent()
                val last = vertices.last().data.node!!.parent()
                val nodeCount = nodeVertices.size
                sb.appendLine("Connected set in graph: total $size/$nodeCount nodes, ${first!!.uniqueName}, ${last!!.uniqueName}")
            }
        }

        // The order here must match the key order of the map built below; mapOf keeps insertion
        // order, so each value column lines up under its header.
        val names = arrayOf("tn", "ctn", "ctr", "tnd", "ctnd", "vtnd",
                "dvcocd", "dvcovd", "dvcod", "dvcocr", "dvcovr", "dvcor")
        sb.appendLine("\n== Induced indicators ==")
        run {
            val format = "%-40s" + "%10s".repeat(names.size)
            sb.append(format.format("selector", *names))
            sb.append("\n")
            doc.trackingSelectors.forEach { selector ->
                doc.featuredDocument.select(selector).forEach { ele ->
                    val ext = ele.extension
                    val pairs = mapOf(
                            "tn" to ext.features[TN],
                            "ctn" to ext.features[CTN],
                            "ctr" to ext.variables["ctr"],
                            "tnd" to ext.variables["tnd"],
                            "ctnd" to ext.variables["ctnd"],
                            "vtnd" to ext.variables["vtnd"],
                            "dvcocd" to ext.variables["dvcocd"],
                            "dvcovd" to ext.variables["dvcovd"],
                            "dvcod" to ext.variables["dvcod"],
                            "dvcocr" to ext.variables["dvcocr"],
                            "dvcovr" to ext.variables["dvcovr"],
                            "dvcor" to ext.variables["dvcor"])
                    // Missing features or variables print as 0.0, so every row has the same number
                    // of columns.
                    val values = pairs.values.map { it ?: 0.0 }.toTypedArray()
                    // Long selectors are cut to their last " > " segment to fit the 40-wide
                    // column; "html > body > div.wrapper > div.content > ul.items" (50 characters)
                    // becomes "ul.items".
                    val s = if (selector.length > 35) selector.substringAfterLast(" > ") else selector
                    sb.append("%-40s".format(s))
                    // Values are formatted with %10s, so doubles print in their default form
                    // rather than with fixed decimals.
                    values.joinTo(sb, "") { "%10s".format(it) }
                    sb.append("\n")
                }
            }
        }

        return sb
    }

    /**
     * Prints image, anchor and detail-image tables to standard output, then exports the document.
     */
    fun reportIndexDocument(doc: FeaturedDocument) {
        if (true) {
            println("== Images report ==")
            val format = "%50s%10s%10s%10s%10s%10s%10s%10s"
            println(format.format("name", "numImg", "numVisImg", "imgTW", "imgTH", "imgAW", "imgAH", "isHidden"))
            doc.body.forEach {
                // Only elements with more than 20 images are listed; the numVisImg column comes
                // from the IMG feature.
                if (it is Element && it.numImages > 20) {
                    println("%50s%10d%10.0f%10.0f%10.0f%10.1f%10.1f%10s".format(it.canonicalName, it.numImages,
                            it.extension.features[IMG], it.extension.features[ITW], it.extension.features[ITH],
                            it.imageAverageWidth, it.imageAverageHeight, if (it.isHidden) "hidden" else "visible"))
                }
            }
        }
        if (true) {
            println("== Anchors report ==")
            val format = "%50s%10s%10s%10s%10s%10s%10s%10s"
            println(format.format("name", "numA", "numVisA", "aTW", "aTH", "aAW", "aAH", "isHidden"))
            doc.body.forEach {
                // Uses the same threshold of more than 20 anchors; numVisA is read from the A
                // feature.
                if (it is Element && it.numAnchors > 20) {
                    println("%50s%10d%10.0f%10.0f%10.0f%10.1f%10.1f%10s".format(it.canonicalName, it.numAnchors,
                            it.extension.features[A], it.extension.features[ATW], it.extension.features[ATH],
                            it.anchorAverageWidth, it.anchorAverageHeight, if (it.isHidden) "hidden" else "visible"))
                }
            }
        }
        if (true) {
            // If no element matches the selector, nothing is printed; otherwise the subtree of the
            // first match is walked and only image nodes are shown, with their formatted features.
            doc.selectFirst("div.content.detail")?.forEach {
                if (it.isImage) {
                    println(String.format("%-30s%s", it.uniqueName, it.formatFeatures()))
                }
            }
        }

        // Export runs after the printed reports, whatever they contained.
        doc.export()
    }
}
