/*
 * Loads product pages through a shared session, turns their visible text nodes into rows of
 * feature values plus the node's clean text and the page URL, and writes those rows as CSV. encode
 * builds an in-memory DataFrame per document, while encodeDirect streams the same kind of rows
 * straight into a CSVPrinter. The multi-page tests delete their output file first and then append
 * page by page. The serialization test checks that one such row survives a CSV format-and-parse
 * round trip.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.forEach
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.normalizedURI
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.scent.dom.features.defined.N2 as n2
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import java.io.BufferedWriter
import java.io.FileWriter
import java.nio.file.Files
import java.text.DecimalFormat
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.math3.linear.ArrayRealVector
import org.jetbrains.kotlinx.dataframe.DataFrame
import org.jetbrains.kotlinx.dataframe.api.append
import org.jetbrains.kotlinx.dataframe.api.asColumnGroup
import org.jetbrains.kotlinx.dataframe.api.count
import org.jetbrains.kotlinx.dataframe.api.dataFrameOf
import org.jetbrains.kotlinx.dataframe.api.meanFor
import org.jetbrains.kotlinx.dataframe.api.print
import org.jetbrains.kotlinx.dataframe.io.writeCSV
import org.jsoup.nodes.TextNode
import org.junit.jupiter.api.Assumptions
import org.junit.jupiter.api.Test

/**
 * Locals named url and csvFormat inside the tests shadow the fields of the same name, which this
 * suppression allows without warnings.
 */
@Suppress("NAME_SHADOWING")
class EncoderTests {

    /**
     * Every test loads its pages through this session, the multi-page ones with options parsed
     * from args.
     */
    private val session = ScentSQLContexts.createSession()

    /** the site the pages are loaded from; the setting test.site points it elsewhere, e.g. at this machine */
    private val site = System.getProperty("test.site", "https://www.amazon.com")

    private val url = "$site/dp/B08PP5MSVB"

    /**
     * Option string parsed by session.options for the multi-page tests.
     */
    private val args = "-requireSize 1000000"

    /**
     * Pages encoded in list order by the multi-page tests; the list size also names their output
     * files, e.g. eight pages give dataframe-8.csv.
     */
    private val productUrls = listOf(
        "$site/dp/B009FUF6DM",
        "$site/dp/B083XFNH46",
        "$site/dp/B005NAG9BQ",
        "$site/dp/B00K5ZL266",
        "$site/dp/B07QFBVZK2",
        "$site/dp/B07R4T9WCD",
        "$site/dp/B0025TZ26Q",
        "$site/dp/B07Y7FXDGW",
    )
    /**
     * Excel-style CSV dialect used for the single-record round trip and for the printer export.
     */
    private val csvFormat = CSVFormat.EXCEL

    private val FEATURE_FORMATTER = DecimalFormat("#.####")

    private val primaryFeatureNames = FeatureRegistry.primaryFeatureNames

    private val primaryFeatureKeys = FeatureRegistry.primaryFeatureKeys

    @Test
    fun testSerializeRecordToCSV() {
        val doc = session.loadDocument(url)
        val body = doc.body

        val vector = body.extension.features as ArrayRealVector
        // The sample text holds a comma and a quote, so the format must quote and escape it for
        // the parse below to recover it intact.
        val text = "a,b,\"c*%#d-.e"
        // Without a normalized URI the test returns here and passes without checking anything.
        val url = body.ownerDocument()?.normalizedURI ?: return

        // A record is every feature value followed by text and url, so its length must be n2 + 2.
        val record = arrayOf(*vector.dataRef.toTypedArray(), text, url)
        println(record.toList())
        assertEquals(n2 + 2, record.size)

        val line = csvFormat.format(*record)
        println(line)
        assertTrue { line.contains("c*%#d-.e") }

        // The parsed record must contain the first two feature values as printed by toString, plus
        // the text and URL unchanged.
        val parser = CSVParser.parse(line, csvFormat)
        val r = parser.first()
        assertTrue { r.contains(vector[0].toString()) }
        assertTrue { r.contains(vector[1].toString()) }
        assertTrue { r.contains(text) }
        assertTrue { r.contains(url) }
        println(r.toList())
    }

    @Test
    fun testRegisteredFeatures() {
        FeatureRegistry.registeredFeatures.forEach { println(it) }
        assertEquals(n2, FeatureRegistry.registeredFeatures.size)
    }

    @Test
    fun testEncodeSingleDocument() {
        val doc = session.loadDocument(url)
        val body = doc.body

        val vector = body.extension.features as ArrayRealVector
        assertEquals(n2, vector.dimension)

        val actual = encode(doc)

        actual.print(borders = true, columnTypes = true, title = true)

        // Averages the position and size columns over every encoded text node of the page.
        val average = actual.meanFor("top", "left", "width", "height")
        average.print()

        // The file name comes from the page URL through AppPaths.fileId, so reruns on the same
        // page target the same file.
        val fileId = AppPaths.fileId(url)
        val testFile = AppPaths.getTmp("test", "dataframe-$fileId.csv")

        Assumptions.assumeTrue(Files.exists(testFile), "Test file does not) exist: $testFile")
        actual.writeCSV(testFile.toFile())
        println("Dataframe is exported | $testFile")
    }

    @Test
    fun testEncodeDocuments() {
        val options = session.options(args)

        val ndoc = productUrls.size
        val testFile = AppPaths.TEST_DIR.resolve("dataframe-$ndoc.csv")
        // Every page below appends to this file, so deleting it first keeps rows from earlier runs
        // out.
        Files.deleteIfExists(testFile)
        var nrow = 0
        productUrls.forEachIndexed { i, url ->
            session.loadDocument(url, options).let { doc ->
                val actual = encode(doc)
                nrow += actual.count()

                // Pages after the first (i > 0) get a format with skipHeaderRecord set, and all
                // pages append to the one file.
                val csvFormat = CSVFormat.DEFAULT.withSkipHeaderRecord(i > 0)
                actual.writeCSV(FileWriter(testFile.toFile(), true), csvFormat)
            }
        }

        println("Total $nrow rows in $ndoc documents")
    }

    @Test
    fun testEncodeDocumentsAndExportWithCSVPrinter() {
        val options = session.options(args)

        val ndoc = productUrls.size
        val testFile = AppPaths.TEST_DIR.resolve("dataframe-$ndoc-csv-printer.csv")
        Files.deleteIfExists(testFile)
        val writer = BufferedWriter(FileWriter(testFile.toFile(), true))
        val printer = CSVPrinter(writer, csvFormat)
        try {
            // Print the column headers
            FeatureRegistry.primaryFeatureNames.forEach { printer.print(it) }
            printer.print("text")
            printer.print("url")
            printer.println()

            productUrls.forEachIndexed { i, url ->
                val doc = session.loadDocument(url, options)
                encodeDirect(doc, printer)
            }
        } finally {
            // Closing the printer also closes the buffered writer beneath it, even when a page
            // fails to load.
            printer.close()
        }
    }

    /**
     * Builds one row per qualifying text node: its full feature vector in columns named by
     * FeatureRegistry.featureNames, grouped under numericFeatures, beside text and url columns.
     * Both frames start empty and gain rows for the same nodes, so their rows stay aligned.
     */
    private fun encode(document: FeaturedDocument): DataFrame<*> {
        val maxNode: Int = 200_000
        // The post-decrement lets exactly 200,000 nodes through: at nodeCount 1 a node is kept and
        // the count drops to 0, then every later node is skipped while the walk goes on.
        var nodeCount = maxNode

        var numericFeatures = dataFrameOf(FeatureRegistry.featureNames).fill(0, 0.0)
        var textFeatures = dataFrameOf("text", "url").fill(0, "")
        document.body.forEach(false) { node ->
            if (node !is TextNode || node.left <= 0 || node.top <= 0 || node.cleanText.isBlank()) {
                return@forEach
            }
            if (nodeCount-- <= 0) {
                return@forEach
            }

            val vector = node.extension.features as ArrayRealVector
            val f = vector.dataRef.toTypedArray()
            assertEquals(n2, f.size)
            // append returns a new frame, so the variable is reassigned on each row.
            numericFeatures = numericFeatures.append(*f)

            val text = node.cleanText
            val url = document.normalizedURI
            textFeatures = textFeatures.append(text, url)
        }

        return numericFeatures
            .asColumnGroup("numericFeatures")
            .plus(textFeatures.get("text"))
            .plus(textFeatures.get("url"))
    }

    /**
     * Streams rows for the same nodes as encode, but with no row limit and only the primary
     * features, read from the vector at the indices in primaryFeatureKeys.
     */
    private fun encodeDirect(document: FeaturedDocument, pr: CSVPrinter) {
        document.body.forEach(false) { node ->
            if (node !is TextNode || node.left <= 0 || node.top <= 0 || node.cleanText.isBlank()) {
                return@forEach
            }

            val vector = node.extension.features as ArrayRealVector
            primaryFeatureKeys.forEach { pr.print(vector.dataRef[it]) }

            pr.print(node.cleanText)
            pr.print(document.normalizedURI)
            // Ends the record, so each text node takes exactly one CSV line.
            pr.println()
        }
    }
}
