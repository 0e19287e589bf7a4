/*
 * Exposes harvesting to the REST layer. The URL-based entry points first normalize the request:
 * they check the auth token, validate the portal URL and turn an AUTO cell type into plain text.
 * They then pass the normalized URL to a HarvestExecutor that is created lazily. The synchronous
 * calls block in runBlocking until the harvest or article extraction finishes. submit instead
 * saves a HarvestTaskStatus, queues the work and returns the task uuid. getStatus later loads that
 * record, follows it to the task that is actually running, and asks the executor for progress and
 * results.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.scent.boot.autoconfigure.persist.HarvestTaskStatusRepository
import ai.torrovo.scent.boot.autoconfigure.persist.findByUuidOrNull
import ai.torrovo.scent.common.options.CellType
import ai.torrovo.scent.dm.HarvestExecutor
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.entities.Converters
import ai.torrovo.scent.entities.HarvestTaskStatus
import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.common.NotFoundException
import ai.torrovo.scent.rest.api.serialize.HarvestRequest
import ai.torrovo.scent.rest.api.serialize.HarvestResponse
import ai.torrovo.scent.rest.api.serialize.HarvestStatusRequest
import ai.torrovo.scent.skeleton.ScentSession
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import org.springframework.stereotype.Service

@Service
class HarvestService(
        val session: ScentSession,
        val taskRepository: HarvestTaskStatusRepository
) {
    private val logger = LoggerFactory.getLogger(HarvestService::class.java)

    /**
     * Built on first use, so no executor exists until a call needs it; Kotlin's default lazy mode
     * synchronizes that first creation across request threads.
     */
    private val harvestEngine: HarvestExecutor by lazy { HarvestExecutor(session) }
    /**
     * A getter, not a stored field: each access reads the runner from the executor again.
     */
    private val harvestRunner get() = harvestEngine.harvestRunner

    fun findHotLinks(): List<HarvestTaskStatus> {
        return taskRepository.findAll()
    }

    fun harvest(request: HarvestRequest): String {
        val normUrl = normalize(request)

        // runBlocking runs the call as a coroutine and holds the request thread until the whole
        // harvest completes.
        val group = runBlocking { harvestEngine.execute(normUrl.spec, normUrl.hOptions) }

        return session.buildJson(group.tableGroup)
    }

    /**
     * Returns once the task is recorded and handed to the executor; callers poll getStatus with
     * the returned uuid.
     */
    fun submit(request: HarvestRequest): String {
        val normUrl = normalize(request)

        val task = createTaskStatus(normUrl, request)

        // createTaskStatus runs first, so the task is already saved and has its uuid when the
        // executor receives it.
        harvestEngine.submit(normUrl, task)

        logger.info("Harvest task is submitted | {} | {} | {}", task.uuid, task.remoteAddr, normUrl)
        return task.uuid
    }

    fun getStatus(request: HarvestStatusRequest): HarvestResponse {
        AuthGuard(request.authToken)
        
        val uuid = request.uuid
        val taskStatus = loadTaskStatus(request)
        // If submit found the same URL already being harvested, actualTask points at that earlier
        // task and progress is read from it; otherwise the record is its own active task.
        val activeTask = taskStatus.actualTask ?: taskStatus
        val (statusCode, isDone, harvestResult) = harvestEngine.getStatus(activeTask.uuid, 201)
        // A mismatch is only logged, and the response is still built.
        if (harvestResult != null && activeTask.uuid != harvestResult.status.uuid) {
            logger.warn("The task status does not match | {} {} {}", uuid, activeTask.uuid, harvestResult.status.uuid)
        }

        // Set on the loaded entity, and the response reads it back below.
        taskStatus.statusCode = statusCode
        if (statusCode == ResourceStatus.SC_OK && logger.isInfoEnabled) {
            val tableCount = harvestResult?.tableGroup?.tables?.size ?: 0
            // Example: two tables with 3 and 5 columns log "tables: 2, fields: 8"; with no result,
            // both counts fall back to 0.
            val fieldCount = harvestResult?.tableGroup?.tables?.sumBy { it.numColumns } ?: 0
            logger.info("Harvest status is ok | tables: {}, fields: {} | {}", tableCount, fieldCount, taskStatus.configuredUrl)
        }

        // Code and uuid belong to the requested task; page counts come from the task actually
        // running, in memory once the harvest is done.
        val counts = harvestResult?.status?.let { it.actualTask ?: it } ?: activeTask
        return HarvestResponse(taskStatus.statusCode, taskStatus.uuid,
                counts.nTotalPages, counts.nSuccessPages, counts.nFailedPages,
                harvestResult?.let { Converters.convert(it.tableGroup) },
                isDone)
    }

    fun harvestArticles(request: HarvestRequest): List<TextDocument> {
        val normUrl = normalize(request)
        return runBlocking { harvestRunner.harvestArticles(normUrl.spec, normUrl.hOptions) }
    }

    fun harvestArticle(request: HarvestRequest): TextDocument {
        val normUrl = normalize(request)
        return runBlocking { harvestRunner.harvestArticle(normUrl.spec, normUrl.hOptions) }
    }

    fun harvestArticle(baseUrl: String, htmlContent: String, options: HarvestOptions, withHtml: Boolean): TextDocument {
        return runBlocking { harvestRunner.harvestArticle(baseUrl, htmlContent, options) }
    }

    /**
     * Suspending variant for coroutine callers: it takes the same steps as harvestArticle(request)
     * but does not block a thread in runBlocking.
     */
    suspend fun harvestArticleDeferred(request: HarvestRequest): TextDocument {
        val normUrl = normalize(request)
        return harvestRunner.harvestArticle(normUrl.spec, normUrl.hOptions)
    }

    private fun normalize(request: HarvestRequest): HNormUrl {
        // constructing the guard checks the auth token
        AuthGuard(request.authToken)

        // require throws IllegalArgumentException before any session work if the portal URL is not
        // standard.
        require(URLUtils.isStandard(request.portalUrl)) { "Malformed portal url | ${request.portalUrl}" }
        val options = session.options(request.args ?: "")
        // A concrete cell type is forced when AUTO is requested; any other value passes through
        // unchanged.
        if (options.cellType == CellType.AUTO) {
            options.cellType = CellType.PLAIN_TEXT
        }

        return session.normalize(request.portalUrl, options)
    }

    private fun loadTaskStatus(request: HarvestStatusRequest): HarvestTaskStatus {
        AuthGuard(request.authToken)

        val uuid = request.uuid

        // An unknown uuid becomes a NotFoundException instead of a null.
        return taskRepository.findByUuidOrNull(uuid) ?: throw NotFoundException("Task not found <$uuid>")
    }

    private fun createTaskStatus(normUrl: HNormUrl, request: HarvestRequest): HarvestTaskStatus {
        AuthGuard(request.authToken)

        val configuredUrl = normUrl.configuredUrl
        val taskStatus = HarvestTaskStatus(request.authToken, configuredUrl)
        taskStatus.remoteAddr = request.remoteAddr

        // If the tracker already holds an active task for this URL, the new record links to it and
        // is not registered; only a request with no active match becomes the tracked task.
        taskStatus.actualTask = harvestRunner.activeHarvestTracker.getIfActive(normUrl)
        if (taskStatus.actualTask == null) {
            harvestRunner.activeHarvestTracker.set(configuredUrl, taskStatus)
        }

        return taskRepository.save(taskStatus)
    }
}
