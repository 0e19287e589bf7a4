package ai.torrovo.scent.gui

import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.scent.analysis.AutoMiningResult
import ai.torrovo.scent.analysis.corpus.VisualDocument
import ai.torrovo.scent.analysis.view.CorpusVisualizer
import ai.torrovo.scent.dom.HarvestOptions
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.system.exitProcess

/**
 * Opens the page graph viewer on a page: fetches the page at the url, parses it into a featured document
 * (the layout comes from its `vi` attributes) and draws its graphs with [CorpusVisualizer].
 *
 * Usage: `<url> [tiles] [leaves] [components]`, the words choosing the graphs to draw, tiles by default.
 * Closing a viewer window ends the program.
 * */
fun main(args: Array<String>) {
    val url = args.firstOrNull() ?: run {
        System.err.println("Usage: PageGraphViewerApp <url> [tiles] [leaves] [components]")
        exitProcess(1)
    }
    val graphs = args.drop(1).toSet().ifEmpty { setOf("tiles") }

    val request = HttpRequest.newBuilder(URI.create(url)).GET().build()
    val response = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        .send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() != 200) {
        System.err.println("Failed to fetch $url: HTTP ${response.statusCode()}")
        exitProcess(1)
    }

    val options = HarvestOptions.create(VolatileConfig())
    val document = VisualDocument(url, Documents.parse(response.body(), url), options)
    if ("components" in graphs) {
        document.calculateFeatures()
        document.findComponents()
    }

    CorpusVisualizer(AutoMiningResult(documentUrls = setOf(url)), listOf(document),
        drawTiles = "tiles" in graphs, drawLeafElements = "leaves" in graphs, drawComponents = "components" in graphs
    ).draw()
}
