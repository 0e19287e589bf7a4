/*
 * Stores URL seeds in a MongoDB repository and hands them back in per-topic batches for crawling.
 * Saving creates seeds with status 201. loadToNow counts a topic's 201 seeds, takes one page of
 * them, marks that page 102 and writes it back, then turns each seed into a hyperlink and adds the
 * ones still before their deadline to the sink. After a batch that kept at least one live seed,
 * maintainDb may delete non-201 seeds older than three hours. Public methods are synchronized on
 * the instance, and loadToNow also runs under a Mongo-backed distributed lock that expires after
 * 20 seconds.
 */
package ai.torrovo.scent.boot.autoconfigure.component

import ai.torrovo.commons.distributed.lock.Interval
import ai.torrovo.commons.distributed.lock.mongo.alias.MongoLocked
import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.NotSupportedException
import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.collect.DelayExternalUrlLoader
import ai.torrovo.pulsar.common.collect.UrlTopic
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.urls.ComparableUrlAware
import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.common.urls.UrlAware
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.scent.boot.autoconfigure.persist.CrawlSeedV3Repository
import ai.torrovo.scent.boot.autoconfigure.service.LockService
import ai.torrovo.scent.common.ClusterTools
import ai.torrovo.scent.persist.mongo.v1.CrawlSeedV3

import com.google.common.collect.Iterables

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.TimeUnit

import kotlin.time.TimedValue

import org.springframework.data.domain.PageRequest
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.stereotype.Component

@Component
class CrawlSeedV3Loader(
    val repository: CrawlSeedV3Repository,
    val mongoTemplate: MongoTemplate,
    val unmodifiedConfig: ImmutableConfig
): DelayExternalUrlLoader(loadDelay = Duration.ofSeconds(30)) {
    private val logger = getLogger(CrawlSeedV3Loader::class)
    private val metrics = Metrics()
    /**
     * Starts at construction time, so the first cleanup can happen no sooner than an hour after
     * startup.
     */
    private var lastMaintainTime = Instant.now()
    private var nextLoadTime = Instant.now()
    var lastCount = TimedValue(0L, kotlin.time.Duration.ZERO)

    /**
     * Must be assigned before loadToNow meets a seed with a taskV1, or that access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var taskV1Handler: ScrapeTaskV1Handler

    class Metrics {
        private val registry = MetricsSystem.getDefaultMetricRegistry()

        val saves = registry.multiMetric(this, "saves")
        val updates = registry.multiMetric(this, "updates")
        val queries = registry.multiMetric(this, "queries")
        val counts = registry.multiMetric(this, "counts")
        val deadTasks = registry.multiMetric(this, "deadTasks")
    }

    @Synchronized
    override fun reset() {
        super.reset()
    }

    @Synchronized
    override fun save(url: UrlAware, topic: UrlTopic) {
        metrics.saves.mark()

        val seed = createCrawlSeed(url, topic)
        repository.save(seed)
    }

    @Synchronized
    override fun saveAll(urls: Iterable<UrlAware>, topic: UrlTopic) {
        // Iterables.size walks urls once and map walks them again, so urls must be iterable more
        // than once.
        metrics.saves.inc(Iterables.size(urls).toLong())

        val seeds = urls.map { createCrawlSeed(it, topic) }

        repository.saveAll(seeds)
    }

    @Synchronized
    override fun countRemaining(): Int {
        metrics.counts.mark()
        return super.countRemaining()
    }

    @Synchronized
    override fun countRemaining(topic: UrlTopic): Int {
        metrics.counts.mark()
        // Also writes the count into topic.remainingCount, which the load log line reports.
        return super.countRemaining(topic).also { topic.remainingCount = it }
    }

    override fun doCountRemaining(): Int {
        // 201: seeds created but not yet loaded
        val o = runCatching { repository.countByStatusCode(201) }
        // On a repository failure the count falls back to 0, so loadToNow treats the topic as
        // empty. toInt truncates counts above Int.MAX_VALUE.
        o.onFailure { warnInterruptible(this, it, it.brief("Failed to estimate size - ")) }
        return o.getOrDefault(0L).toInt()
    }

    override fun doCountRemaining(topic: UrlTopic): Int {
        val o = runCatching {
            // Counts only 201 seeds that match the topic's name as job id, its group and its
            // priority.
            repository.countByJobIdAndGroupAndPriorityAndStatusCode(
                topic.name, topic.group, topic.priority, 201)
        }
        o.onFailure { warnInterruptible(this, it, it.brief("Failed to estimate size - ")) }
        return o.getOrDefault(0L).toInt()
    }

    /**
     * Load a batch of seeds of the topic from the repository, the seeds not yet dead are added to the sink.
     *
     * @param sink The collection in which new urls are stored
     * @param topic The links category
     * @param transformer The transformer to convert the url to downstream type
     * @return The sink, or an empty list if there are no seeds in the topic
     */
    @MongoLocked(storeId = LockService.STORE_ID, expression = "'F6fEYb8ir7r5JSr2'", expiration = Interval(value = "20", unit = TimeUnit.SECONDS))
    @Synchronized
    override fun <T> loadToNow(sink: MutableCollection<T>, size: Int, topic: UrlTopic, transformer: (UrlAware) -> T): Collection<T> {
        val remainingCount = countRemaining(topic)
        if (remainingCount == 0) {
            // The "no seeds" message is logged only for topics that have loaded seeds before, and
            // the sink is left untouched.
            if (topic.loadedCount > 0) {
                logger.info("No seeds in topic <{}>", topic)
            }
            return listOf()
        }

        var deathCount = 0
        // Seeds in this batch are already stored as 102, so dead and skipped seeds also leave the
        // 201 pool and are never loaded again.
        val seeds = getTopTaskBatchUnlocked(topic)

        if (seeds.isEmpty()) {
            if (topic.loadedCount > 0) {
                logger.info("No seeds in topic <{}>", topic)
            }
            return listOf()
        }

        val now = Instant.now()
        seeds.forEach { seed ->
            val task = seed.taskV1
            val task2 = seed.taskV2

            // taskV1 takes precedence. A seed with only taskV2 is not supported and is skipped.
            val hyperlink =
                if (task != null) taskV1Handler.createHyperlink(task) as ComparableUrlAware
                else if (task2 != null) {
                    logger.warn("Scrape v2 is not supported currently, skip seed {}", seed.url)
                    return@forEach
                }
                else createHyperlink(seed) as ComparableUrlAware

            // A seed whose deadline equals now is counted as dead.
            if (now < hyperlink.deadline) {
                sink.add(transformer(hyperlink))
            } else {
                ++deathCount
            }
        }

        metrics.deadTasks.inc(deathCount.toLong())

        // Skipped v2 seeds are neither dead nor added. With 3 seeds, 2 dead and 1 skipped, this
        // test fails, loadedCount grows by 3 and maintenance runs.
        if (deathCount == seeds.size) {
            logger.info("All {} seeds are dead in topic <{}>", deathCount, format(topic))
            return sink
        }

        // The count includes dead and skipped seeds, not only those added to the sink.
        topic.loadedCount += seeds.size

        val deathInfo = if (deathCount > 0) " with $deathCount dead" else ""
        logger.info("Loaded top {}/{}/{} seeds{} in topic <{}>", seeds.size, topic.loadedCount, topic.remainingCount, deathInfo, format(topic))

        maintainDb()

        return sink
    }

    /**
     * The label defaults to "seed" when blank. For example, null args and null label give "-label
     * seed", while args "-i 1d" with label "x" give "-i 1d -label x".
     */
    private fun createHyperlink(seed: CrawlSeedV3): Hyperlink {
        return Hyperlink(
            url = seed.url,
            text = seed.anchorText ?: "",
            order = seed.order,
            referrer = seed.referrer,
            args = ((seed.args ?: "") + " -label " + (seed.label?.takeIf { it.isNotBlank() } ?: "seed")).trim()
        )
    }

    @Synchronized
    override fun deleteAll(topic: UrlTopic): Long {
        return repository.deleteAllByJobIdAndGroupAndPriority(topic.name, topic.group, topic.priority)
    }

    @Synchronized
    fun maintainDb() {
        // toHours truncates, so 59 minutes since the last cleanup still counts as 0 and returns.
        if (Duration.between(lastMaintainTime, Instant.now()).toHours() < 1) {
            return
        }

        val nowDayOfMonth = LocalDate.now().dayOfMonth
        // Only one partition cleans on a given day. With 3 crawlers on day 10, 10 % 3 = 1, so only
        // partition 1 deletes. Other instances never update lastMaintainTime, so they repeat this
        // check on every load.
        if (ClusterTools.getInstancePartition() == nowDayOfMonth % ClusterTools.getCrawlerCount()) {
            deleteAllOld()
            lastMaintainTime = Instant.now()
        }
    }

    /**
     * Delete all old data
     * */
    @Synchronized
    fun deleteAllOld() {
        val now = Instant.now()
        // Keeps three hours of finished seeds.
        val hoursBefore = now.minus(Duration.ofHours(3))
        deleteAllFinishedTasksBefore(hoursBefore)
    }

    /**
     * Delete all seeds no longer in the created state which were created before the given time
     * */
    @Synchronized
    fun deleteAllFinishedTasksBefore(endTime: Instant) {
        val now = Instant.now()
        val statusCode = 201
        try {
            // Every non-201 status is deleted, including 102 seeds still loaded. Failures are only
            // logged, so a load that triggered the cleanup still returns its sink.
            val count = repository.deleteAllByStatusCodeNotAndCreatedAtBefore(statusCode, endTime)
            logger.info("Removed {} old seeds in {}", count, DateTimes.elapsedTime(now))
        } catch (e: Exception) {
            logger.warn("Failed to delete from seed repository", e)
        }
    }

    /**
     * Status 201 makes the seed count as remaining and eligible for loading. Anchor text and order
     * are copied only from a Hyperlink.
     */
    fun createCrawlSeed(url: UrlAware, topic: UrlTopic): CrawlSeedV3 {
        val seed = CrawlSeedV3(url.url, url.args, url.referrer,
            label = url.label, jobId = topic.name, group = topic.group, priority = topic.priority, statusCode = 201
        )
        if (url is Hyperlink) {
            seed.anchorText = url.text
            seed.order = url.order
        }
        return seed
    }

    private fun getTopTaskBatchUnlocked(topic: UrlTopic): List<CrawlSeedV3> {
        metrics.queries.mark()

        // 201: created, waiting to be loaded; 102: loaded, in processing
        val lockedStatusCode = 201
        // Loaded seeds leave status 201, so page 0 always holds the next unloaded batch.
        val pageable = PageRequest.of(0, topic.pageSize)
        try {
            val result = repository.findAllByJobIdAndGroupAndPriorityAndStatusCode(
                topic.name, topic.group, topic.priority, lockedStatusCode, pageable
            )

            if (result.isEmpty) {
                return listOf()
            }

            val tasks = result.content
            val loadedStatusCode = 102
            // Marking the page 102 and saving it keeps these seeds out of later counts and
            // queries. If the save throws, the catch returns an empty list.
            tasks.forEach { it.statusCode = loadedStatusCode }
            saveAll(tasks)

            metrics.updates.inc(tasks.size.toLong())

            return tasks
        } catch (e: Exception) {
            logger.warn("Failed to load seeds", e)
            return listOf()
        }
    }

    /**
     * Writes the seeds directly, without marking the saves metric the public saveAll uses.
     */
    private fun saveAll(seeds: List<CrawlSeedV3>) {
        repository.saveAll(seeds)
    }

    /**
     * Builds the topic description used in load log lines, including the page size as the limit.
     */
    private fun format(topic: UrlTopic): String {
        return String.format("%s, grp: %s, pri: %s, limit: %s",
            topic.name, topic.group, topic.priority, topic.pageSize)
    }
}
