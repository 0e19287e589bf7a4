/*
 * Fetches a portal's out-pages and exports them as HTML files into the project's encode directory,
 * then loads those files and hands them in batches to a BasicWebHarvester to learn and output
 * data. The runner owns one harvester, and its context and session are read through it on each
 * access. The fetch stage is skipped when the project already has HTML files, so a rerun reuses
 * earlier exports. The companion builds a runner from a JSON configuration over a new project and
 * runs both stages in order.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.serialize.json.pulsarObjectMapper
import ai.torrovo.pulsar.common.warnUnexpected
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.context.PulsarContexts
import ai.torrovo.scent.core.common.RegexUrlNormalizer
import ai.torrovo.scent.ml.MLProject
import ai.torrovo.scent.ml.encoding.EncodeProject
import ai.torrovo.scent.ml.harvest.HarvestProject
import com.fasterxml.jackson.core.type.TypeReference
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

class HarvesterProjectRunner(
    val project: HarvestProject
) {
    private val logger = LoggerFactory.getLogger(BasicWebHarvester::class.java)

    private val harvester = BasicWebHarvester()
    private val context get() = harvester.context
    private val session get() = harvester.session

    /**
     * The fetch runs only when project.hasHTMLFile is false, so pages that were already exported
     * are left as they are.
     */
    fun copyOutPagesToLearnIfNotExists(portalUrl: String, args: String) {
        if (!project.hasHTMLFile) {
            copyOutPagesToLearn(portalUrl, args)
        }
    }

    /**
     * Parses args into options tagged with this project's id and registers an export hook. It then
     * submits the portal for its out-pages and waits on PulsarContexts.await().
     */
    fun copyOutPagesToLearn(portalUrl: String, args: String) {
        val options = session.options(args)
        options.projectId = project.id

        // A blank out-link selector fails with IllegalArgumentException before any handler is
        // registered or any page is submitted.
        require(options.outLinkSelector.isNotBlank())

        // The hook is appended to the onLoaded handlers and skips pages that failed or are no
        // larger than requireSize; with requireSize 200000, a successful 150000-byte page is not
        // exported.
        options.itemEventHandlers.loadEventHandlers.onLoaded.addLast { page: WebPage ->
            if (page.protocolStatus.isSuccess && page.persistedContentLength > options.requireSize) {
                val path = project.encodeProject.exportPath(page)
                val document = session.parse(page)
                // A document without a normalized URI throws IllegalArgumentException inside the
                // hook instead of being exported.
                requireNotNull(document.normalizedURI)
                session.exportTo(document, path)
            }
        }

        session.submitForOutPages(portalUrl, options)

        // The export info file records the raw args string; it is written after submission but
        // before the wait.
        project.createExportInfoFile(mapOf("args" to args))

        PulsarContexts.await()
    }

    /**
     * Copies each file by name into the htmlBaseDir of a training EncodeProject for projectId;
     * Files.copy without options throws if a file of that name already exists there.
     */
    fun copy(projectId: String, htmlFiles: List<Path>) {
        logger.info("Copying {} files to harvest, use .harvest({}) to learn and output web data", htmlFiles.size, projectId)

        val project = EncodeProject(projectId, EncodeProject.Type.TRAINING)
        htmlFiles.forEach { Files.copy(it, project.htmlBaseDir.resolve(it.fileName)) }

        logger.info("Copied {} files, use .harvest({}) to learn and output web data", htmlFiles.size, projectId)
    }

    /**
     * Loads each URL through the session and exports it into a training project built from
     * projectId, not into the runner's own project.
     */
    fun export(projectId: String, urls: List<String>) {
        logger.info("Exporting {} pages to harvest, use VerboseHarvester.harvest({}) to learn and output data", urls.size, projectId)

        val project = EncodeProject(projectId, EncodeProject.Type.TRAINING)
        urls.forEach { url ->
            val page = session.load(url)
            val path = project.exportPath(page)
            session.exportTo(page, path)
        }

        logger.info("Exported {} pages, use .harvest({}) to learn and output web data", urls.size, projectId)
    }

    fun openViewDir() {
        logger.info("Opening ${project.resultBaseDir}")
        harvester.openExplorer(project.resultBaseDir)
    }

    /**
     * Registers the configured item URL normalizer, if any, before the conditional fetch, then
     * harvests every loaded document.
     */
    fun harvest(conf: HarvestProjectConfig) {
        conf.itemURLNormalizer?.let {
            val normalizer = RegexUrlNormalizer(it.urlCapturer, it.normalizedURLTemplate, it.urlFilter)
            harvester.addUrlNormalizer(normalizer)
        }

        copyOutPagesToLearnIfNotExists(conf.portalUrl, conf.args)

        harvest()
    }

    fun harvest(start: Int = 0, limit: Int = Int.MAX_VALUE) {
        // The options are rebuilt from this fixed argument string for every batch and name the
        // runner's project.
        val args = "-projectId ${project.id} -diagnose -vj -trustSamples"

        logger.info("Loading HTML files and training | {}", project.encodeProject.htmlBaseDir)

        // Documents are collected into a list and split into batches of 200. A failing batch is
        // reported by warnUnexpected and the loop continues, so 450 documents run as independent
        // batches of 200, 200 and 50.
        harvester.loadDocuments(project.encodeProject.htmlBaseDir, start, limit).toList().chunked(200).forEach { docs ->
            val options = session.options(args)
            try {
                harvester.harvest(docs, options)
            } catch (t: Throwable) {
                warnUnexpected(this, t)
            }
        }
    }

    companion object {
        /**
         * Both overloads deserialize a HarvestProjectConfig with the shared object mapper and
         * delegate to harvest(conf).
         */
        fun harvest(json: String): HarvesterProjectRunner {
            val conf = pulsarObjectMapper().readValue(json, object: TypeReference<HarvestProjectConfig>(){})
            return harvest(conf)
        }

        fun harvest(json: Path): HarvesterProjectRunner {
            val conf = pulsarObjectMapper().readValue(json.toFile(), object: TypeReference<HarvestProjectConfig>(){})
            return harvest(conf)
        }

        /**
         * Builds a runner over a new HarvestProject whose id comes from
         * MLProject.perHourProjectId(). It then runs the same steps as the instance harvest(conf):
         * normalizer, conditional fetch, full harvest.
         */
        fun harvest(conf: HarvestProjectConfig): HarvesterProjectRunner {
            val project = HarvestProject(MLProject.perHourProjectId())
            val harvester = HarvesterProjectRunner(project)

            conf.itemURLNormalizer?.let {
                val normalizer = RegexUrlNormalizer(it.urlCapturer, it.normalizedURLTemplate, it.urlFilter)
                harvester.harvester.addUrlNormalizer(normalizer)
            }

            harvester.copyOutPagesToLearnIfNotExists(conf.portalUrl, conf.args)
            harvester.harvest()
            return harvester
        }
    }
}
