/*
 * Accepts scrape requests over the REST layer, saves them as tasks and either runs them right away
 * through the crawl loop or queues them by priority for a later batch. `create` saves every task
 * through the history service and seeds `responseCache`; `load`, `update` and `getStatus` read or
 * refresh the same cache by task id. Queued tasks come back through
 * `executeTopN`/`takeTopNUnlocked`, which take a batch from `taskQueueService`, mark it 102, copy
 * it into the 48-hour history and submit hyperlinks. `estimateWaitTime` combines queue and
 * collector sizes with crawler throughput to give a wait in seconds.
 */
package ai.torrovo.scent.rest.api.service.v1

import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.ResourceStatus
import ai.torrovo.pulsar.common.alwaysFalse
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.common.concurrent.ConcurrentExpiringLRUCache
import ai.torrovo.pulsar.skeleton.crawl.CoreMetrics
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.boot.autoconfigure.component.ScrapeTaskV1Handler
import ai.torrovo.scent.boot.autoconfigure.persist.ScrapeTask48HourHistoryRepository
import ai.torrovo.scent.boot.autoconfigure.service.LockService
import ai.torrovo.scent.common.ClusterTools
import ai.torrovo.scent.crawl.serialize.ScrapeRequestV1
import ai.torrovo.scent.crawl.serialize.ScrapeResponse
import ai.torrovo.scent.crawl.serialize.ScrapeStatusRequest
import ai.torrovo.scent.crawl.urls.DegenerateScrapeHyperlink
import ai.torrovo.scent.crawl.urls.ScrapeHyperlinkVS
import ai.torrovo.scent.entities.Saved
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask
import ai.torrovo.scent.persist.mongo.v1.ScrapeTask48HourHistory
import ai.torrovo.scent.persist.mongo.v1.createScrapeTaskHistory
import ai.torrovo.scent.rest.api.common.IllegalRequestException
import ai.torrovo.scent.rest.api.common.IllegalXSQLException
import ai.torrovo.scent.rest.api.common.NotAuthorizedException
import ai.torrovo.scent.rest.api.common.NotFoundException
import ai.torrovo.scent.rest.api.service.DashboardService
import ai.torrovo.scent.rest.api.service.scrape.PriorityTaskQueueService
import ai.torrovo.scent.rest.api.service.scrape.TaskMultiHistoryService

import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.data.repository.findByIdOrNull
import org.springframework.stereotype.Service

/**
 * Task services which includes: load tasks from database by priority, submit load job to underlying browser engine,
 * retrieve data, convert data and return result
 * */
@Service
class ScrapeServiceV1(
    /**
     * The url loading loop
     * */
    crawlLoop: ScentCrawlLoop,
    globalCacheFactory: GlobalCacheFactory,
    private val taskQueueService: PriorityTaskQueueService,
    private val a48HourHistoryRepository: ScrapeTask48HourHistoryRepository,
    private val taskMultiHistoryService: TaskMultiHistoryService,
    private val dashboardService: DashboardService,
    private val lockService: LockService,
    private val coreMetrics: CoreMetrics,
    mongoTemplate: MongoTemplate,
) : ScrapeTaskV1Handler(globalCacheFactory, crawlLoop, mongoTemplate) {

    companion object {
        /**
         * Shared by every instance and bumped once per accepted or executed request, only to
         * number log lines.
         */
        val scrapeSequence = AtomicInteger()
        /**
         * Default batch size for `executeTopN()` and `takeTopN()`.
         */
        const val BATCH_SIZE = 500
    }

    private val logger = getLogger(ScrapeServiceV1::class)
    /**
     * Separate logger, named with a ".Task" suffix, for per-request lines.
     */
    private val taskLogger = getLogger(ScrapeServiceV1::class, ".Task")

    /**
     * Keyed by task id and capped at 5,000 entries with `responseCacheTTL` expiry; `create`,
     * `load` and `update` write it, `getStatus` reads it.
     */
    private val responseCache = ConcurrentExpiringLRUCache<String, ScrapeResponse>(responseCacheTTL, 5_000)

    /**
     * `createCount` also drives the every-tenth refresh of `lastRemainingCount` in
     * `estimateWaitTime`.
     */
    var queryCount = 0
    var submitCount = 0
    var createCount = 0
    /**
     * Increased once per non-empty batch and printed as the batch number in `reportTopBatch`.
     */
    @Volatile
    var batchCount = 0

    /**
     * `loadedTaskCount` adds raw batch sizes, duplicates included, while `loadedReadyTaskCount`
     * grows by one per non-empty batch.
     */
    var loadedTaskCount = 0
    var loadedReadyTaskCount = 0

    var lastRemainingCount = 0L

    @Deprecated("Use executeQuery instead", ReplaceWith("executeQuery"))
    @Throws(IllegalRequestException::class)
    fun execute(request: ScrapeRequestV1) = executeQuery(request)

    /**
     * Execute a query task synchronously.
     * */
    @Throws(IllegalRequestException::class)
    fun executeQuery(request: ScrapeRequestV1): ScrapeResponse {
        // Runs synchronously: the task is saved with status 102, submitted straight to the fetch
        // loop and the caller blocks for the result.
        ++queryCount

        // Save the task to database
        val (_, task) = create(request, 102)
        val hyperlink = createHyperlink(task)
        // Degenerate hyperlinks skip URL normalization and the argument checks.
        if (hyperlink !is DegenerateScrapeHyperlink) {
            val normURL = session.normalizeOrNull(hyperlink.url)
            if (normURL == null) {
                // The 400 status is saved before throwing so the stored task records the
                // rejection.
                task.statusCode = 400
                taskMultiHistoryService.saveCascaded(task)
                throw IllegalRequestException("Bad url in request: ${request.sql}")
            }

            val args = hyperlink.args
            // These `require` checks throw `IllegalArgumentException`, not
            // `IllegalRequestException`.
            require(args != null)
            require(args.contains("-parse"))
        }

        // Appended to every hyperlink, degenerate ones included.
        hyperlink.args += " -ignoreFailure"

        val seq = scrapeSequence.incrementAndGet()
        taskLogger.info("{}. Execute query v1 | {} | {}", seq, task.remoteAddr, hyperlink.url)
        submitFetchUrlOrThrow(task.priority, hyperlink)
        // Waits up to three minutes for the hyperlink to complete with its `ScrapeResponse`.
        return hyperlink.get(3, TimeUnit.MINUTES)
    }

    /**
     * Submit an extraction task. Both immediate & delayed tasks can be submitted by this method.
     * */
    @Throws(NotAuthorizedException::class, IllegalRequestException::class)
    fun submit(request: ScrapeRequestV1): String {
        // Returns the new task id without waiting for a fetch: an asap request is saved as 102 and
        // submitted now, any other is saved as 201 and queued for a later `executeTopN` batch.
        submitCount++

        val statusCode = if (request.asap) 102 else 201
        // Save the task to database
        val (id, task) = create(request, statusCode)

        val hyperlink = createHyperlink(task)
        // Here the whole hyperlink is normalized, with no exemption for degenerate hyperlinks.
        val normURL = session.normalizeOrNull(hyperlink)
        if (normURL == null) {
            task.statusCode = 400
            taskMultiHistoryService.saveCascaded(task)
            throw IllegalRequestException("Bad url in request: ${request.sql}")
        }

        if (request.asap) {
            submitFetchUrlOrThrow(task.priority, hyperlink)
        } else {
            enqueue(task)
        }

        val seq = scrapeSequence.incrementAndGet()
        taskLogger.info("{}. Accepted v1 | {} | {}", seq, task.remoteAddr, hyperlink.url)

        return id
    }

    @Throws(NotFoundException::class)
    fun getStatus(request: ScrapeStatusRequest): ScrapeResponse {
        val id = request.id
        var response = responseCache.getDatum(id)
        // TODO: add synced flag instead of "notFinished"
        if (alwaysFalse() && response != null) {
            response.appendMessage("cached")
            return response
        }

        // `load` reads the 48-hour history and replaces the cache entry with a fresh response.
        val (task, res) = load(request)
        res.estimatedWaitTime = estimateWaitTime(task)

        return res
    }

    /**
     * Create a crawl task, but does not execute it
     * */
    @Throws(IllegalXSQLException::class, IllegalRequestException::class)
    fun create(request: ScrapeRequestV1, statusCode: Int = 201): Saved<String, ScrapeTask> {
        ++createCount

        // The task records the partition of this instance and, as `estimatedOrder`, how many tasks
        // of its priority were queued at creation; `estimateWaitTime` later counts down from that
        // number.
        val host = ClusterTools.getInstancePartition()
        val priority = parsePriority(request.priority)
        val estimatedOrder = taskQueueService.estimatedCount(priority)
        val task = ScrapeTask(
            request.authToken, request.remoteAddr, statusCode, sql = request.sql,
            priority = priority.value, estimatedOrder = estimatedOrder, host = host
        )
        // If the task has no detail object the callback URL is not stored.
        task.detail?.callbackUrl = request.callbackUrl

        taskMultiHistoryService.saveCascaded(task)

        // Saving must have given the task an id; otherwise `requireNotNull` throws.
        val id = requireNotNull(task.id)
        this.responseCache.putDatum(id, ScrapeResponse(task))

        return Saved(id, task)
    }

    /**
     * Load a task
     * */
    @Throws(NotFoundException::class)
    fun load(request: ScrapeStatusRequest): Pair<ScrapeTask, ScrapeResponse> {
        val id = request.id
        // Only the 48-hour history is searched, so an older task gives `NotFoundException`.
        val identifiedTask = a48HourHistoryRepository.findByIdOrNull(id)
            ?: throw NotFoundException("Task not found <$id>")

        val task = identifiedTask.identifiedTask
        requireNotNull(task.id)

        // Appended before the response is built so the message appears in it.
        task.appendMessage("loaded")

        val res = ScrapeResponse(task)
        responseCache.putDatum(id, res)

        return task to res
    }

    /**
     * Update the status of a task
     * */
    override fun update(task: ScrapeTask) {
        require(task.id != null)

        // Success or failure metrics are marked only while `isSynced` is false; a status of
        // `SC_OK` counts as success.
        if (!task.isSynced) {
            if (task.statusCode == ResourceStatus.SC_OK) {
                metrics.successScrapes.mark()
            } else {
                metrics.failedScrapes.mark()
            }
        }

        taskMultiHistoryService.saveCascaded(task)

        task.appendMessage("updated")

        val response = ScrapeResponse(task)
        this.responseCache.putDatum(requireNotNull(task.id), response)
    }

    fun enqueue(task: ScrapeTask) {
        // Failures are logged and rethrown, so `submit` does not return an id for a task that was
        // not queued.
        try {
            taskQueueService.add(task)
        } catch (t: Throwable) {
            logger.warn("Save failure", t)
            throw t
        }
    }

    fun estimateWaitTime(task: ScrapeTask): Long {
        // The queue count is refreshed only when `createCount` is a multiple of ten, zero
        // included.
        if (createCount % 10 == 0) {
            lastRemainingCount = taskQueueService.estimatedCount()
        }

        val crawlerCount = ClusterTools.getCrawlerCount()
        // Throughput is floored at 0.1 per second, so the division in the return never divides by
        // zero; at the floor each place in line counts as ten seconds.
        val taskThroughput = coreMetrics.finishedFetchTasksPerSecond.coerceAtLeast(0.1f)

        // Done tasks wait 0; tasks still at 201 are in the database queue and need the estimate
        // below; any other status uses the feeder's own order for that priority.
        val order = when {
            task.isDone -> 0
            task.statusCode == 201 -> {
                // tasks with higher priority
                val collectors = crawlLoop.urlFeeder.collectors.filter { it.priority > task.priority }
                // Collector `size` is scaled by the crawler count, and `estimatedSize` is then
                // added unscaled.
                val priorCachedTasks = collectors.sumOf { it.size } * crawlerCount
                val priorTasks = priorCachedTasks + collectors.sumOf { it.estimatedSize }

                // tasks with the same priority, averaged over their collectors
                val collectors2 = crawlLoop.urlFeeder.collectors.filter { it.priority == task.priority }
                val priorCachedTasks2 = collectors2.sumOf { it.size } * crawlerCount
                val priorTasks2 = priorCachedTasks2 + collectors2.sumOf { it.estimatedSize }

                val samePriorityFactor = collectors2.size
                // Same-priority work is split evenly over its collectors: 60 tasks over 3
                // collectors counts as 20.
                val estimatedTasksFromSamePriority = priorTasks2 / samePriorityFactor
                val creationTime = DateTimes.elapsedTime(task.createdAt)
                // Tasks finished since this one was created: 30 seconds at 2.0 per second on 3
                // crawlers is 180, which can exceed the order recorded at creation; the rest is floored at 0.
                val finishedTasksDuring2 = creationTime.seconds * taskThroughput * crawlerCount
                val estimatedOrder2 = (task.estimatedOrder - finishedTasksDuring2).coerceAtLeast(0f)

                (1 + (priorTasks + estimatedTasksFromSamePriority + estimatedOrder2) / crawlerCount).toInt()
            }
            else -> 1 + crawlLoop.urlFeeder.estimatedOrder(task.priority)
        }

        // The order divided by tasks per second gives seconds, truncated: 21 at 2.0 per second
        // gives 10.
        return ((order / taskThroughput)).toLong()
    }

    @Throws(NotFoundException::class)
    fun getScrapeTask(request: ScrapeStatusRequest): ScrapeTask {
        return load(request).first
    }

    fun restoreUnfinishedTasks() {
        // Locks are reset before the unfinished tasks are restored.
        lockService.reset()

        taskMultiHistoryService.restoreUnfinishedTasks()
    }

    fun dropUnfinishedTasks() {
        TODO("NOT IMPLEMENTED")
    }

    /**
     * Both overloads synchronize on this service, as `takeTopN` does, so batches never interleave;
     * any failure is logged and reported as an empty batch.
     */
    @Synchronized
    fun executeTopN(): List<ScrapeTask> {
        return try {
            executeTopN(BATCH_SIZE)
        } catch (t: Throwable) {
            logger.warn("Failed to execute task batch", t)
            listOf()
        }
    }

    /**
     * Take [batchSize] most prioritized items from the task queue and convert them to urls.
     * Then execute it, this method tries to load quite a lot urls and fill the fetch queue as many as possible.
     * After that, the fetch queue will be drained by the crawler automatically.
     * */
    @Synchronized
    fun executeTopN(batchSize: Int): List<ScrapeTask> {
        // The tasks come back already marked 102 and copied into the 48-hour history.
        val readyTasks = takeTopNUnlocked(batchSize)

        if (readyTasks.isEmpty()) {
            return listOf()
        }

        // Tasks whose hyperlink cannot be built are not submitted but still appear in the returned
        // list.
        readyTasks.mapNotNull { createHyperlinkOrNull(it) }.forEach {
            submitFetchUrl(it.task.priority, it)
            metrics.loadedScrapes.mark()
        }

        return readyTasks
    }

    @Synchronized
    fun takeTopN(batchSize: Int = BATCH_SIZE): List<ScrapeTask> {
        return try {
            takeTopNUnlocked(batchSize)
        } catch (t: Throwable) {
            warnInterruptible(this, t)
            listOf()
        }
    }

    fun takeTopNUnlocked(batchSize: Int): List<ScrapeTask> {
        val startTime = Instant.now()

        // An empty queue returns at once, leaving the counters and the log untouched.
        val tasks = taskQueueService.takeTopN(batchSize)
        if (tasks.isEmpty()) {
            return listOf()
        }

        ++batchCount

        loadedTaskCount += tasks.size
        // The first task with each id is kept: 500 taken with 497 distinct ids gives "(unexpected
        // duplicate 3 tasks)".
        val distinctTasks = tasks.distinctBy { it.id }

        val duplicatesMessage = if (distinctTasks.size != tasks.size) {
            "(unexpected duplicate %s tasks)".format(tasks.size - distinctTasks.size)
        } else ""

        ++loadedReadyTaskCount

        // The 102 status is set in memory and persisted only through the new 48-hour history
        // entries.
        distinctTasks.forEach { it.statusCode = 102 }

        val newTasks = distinctTasks.map { ScrapeTask48HourHistory(it) }
        a48HourHistoryRepository.saveAll(newTasks)
        // updated, but not finished

        val elapsedTime = DateTimes.elapsedTime(startTime)
        // The recent-message slot is always passed empty here.
        reportTopBatch(distinctTasks, tasks, duplicatesMessage, "", elapsedTime)

        return distinctTasks
    }

    fun collectDbStats() {
        lastRemainingCount = taskQueueService.estimatedCount()
    }

    private fun reportTopBatch(
        distinctTasks: List<ScrapeTask>,
        tasks: List<ScrapeTask>,
        duplicatesMessage: String,
        recentMessage: String,
        elapsedTime: Duration
    ) {
        // Refreshes `lastRemainingCount` and the history estimates first so the log line shows
        // current counts.
        collectDbStats()
        taskMultiHistoryService.collectDbStats()
        val message = duplicatesMessage + recentMessage
        logger.info(
            "{}. Loaded top {}/{}/{}$message tasks in {} queued: {}, 48his: {}, monHis: {}, his: {}",
            batchCount, distinctTasks.size, tasks.size, loadedTaskCount, elapsedTime, taskQueueService.estimatedCount(),
            taskMultiHistoryService.last48HourEstCount, taskMultiHistoryService.lastMonthlyEstCount,
            taskMultiHistoryService.lastHistoryEstCount
        )
    }

    /**
     * Each failure marks the task 400, saves it and returns null. On an `IllegalArgumentException`
     * its 48-hour history entry is also deleted, and a failed delete is only warned about.
     */
    override fun createHyperlinkOrNull(task: ScrapeTask): ScrapeHyperlinkVS? {
        try {
            return createHyperlink(task)
        } catch (e: IllegalArgumentException) {
            task.statusCode = 400
            taskMultiHistoryService.saveCascaded(task)
            logger.warn("Illegal argument with task {} | {}", task.id, e.message)

            try {
                val history = createScrapeTaskHistory(task)
                a48HourHistoryRepository.delete(history.a48HourHistory)
            } catch (e: Exception) {
                warnInterruptible(this, e)
            }
        } catch (e: Exception) {
            task.statusCode = 400
            taskMultiHistoryService.saveCascaded(task)
            warnInterruptible(this, e)
        }

        return null
    }
}
