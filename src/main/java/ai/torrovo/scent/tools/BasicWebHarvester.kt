package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.urls.preprocess.UrlNormalizer
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.context.ScentContexts
import ai.torrovo.scent.context.support.AbstractScentContext
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.entities.HarvestResult
import ai.torrovo.scent.skeleton.ScentSession
import java.awt.Desktop
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/**
 * A harvester for the command-line tools: harvests (auto-mines) documents with a scent session of the active
 * scent context.
 * */
open class BasicWebHarvester {
    private val logger = getLogger(this)

    val context: AbstractScentContext = ScentContexts.create()
    val session: ScentSession = context.createSession()

    fun addUrlNormalizer(normalizer: UrlNormalizer) {
        context.urlNormalizer.add(normalizer)
    }

    /**
     * Harvest [documents] into a table group and write its views (HTML, XLSX, JSON) under the project's result
     * directory (`-projectId`).
     * */
    fun harvest(documents: Sequence<FeaturedDocument>, options: HarvestOptions): HarvestResult {
        val result = session.harvest(documents, options)
        session.buildAll(result.tableGroup, options)
        logger.info("Harvested {} tables | {}", result.tableGroup.size, result.tableGroup.viewBaseDir)
        return result
    }

    fun harvest(documents: List<FeaturedDocument>, options: HarvestOptions): HarvestResult =
        harvest(documents.asSequence(), options)

    /**
     * The exported html files (`*.htm*`) in [dir], by name, from [start], at most [limit]; each document's base uri
     * is the normalized uri its export keeps.
     * */
    fun loadDocuments(dir: Path, start: Int, limit: Int): Sequence<FeaturedDocument> {
        return dir.listDirectoryEntries("*.htm*").sorted().asSequence()
            .drop(start).take(limit)
            .map { Documents.parse(it, "UTF-8", it.toString()) }
            .onEach { it.document.setBaseUri(it.normalizedURI ?: it.baseURI) }
    }

    /**
     * Open [path] in the desktop's file browser; without a desktop, the path is logged.
     * */
    fun openExplorer(path: Path) {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(path.toFile())
        } else {
            logger.info("Open {}", path)
        }
    }
}
