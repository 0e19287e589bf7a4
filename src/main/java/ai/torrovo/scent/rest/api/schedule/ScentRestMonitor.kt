/*
 * Runs recurring background jobs against the crawl loop and the scrape and history services, in
 * every profile except "test". Each scheduled method catches any Throwable and passes it to
 * warnInterruptible, so a failure is reported as a warning and does not propagate out of the
 * scheduled call. The collector report job purges deceased URLs and logs a table of data
 * collectors with the loop summary. It then retires at most one expired URL cache collector. Other
 * jobs gather database stats, maintain task history tables, and start a top-N scrape batch only
 * when the SCRAPE queues run low.
 */
package ai.torrovo.scent.rest.api.schedule

import ai.torrovo.commons.distributed.lock.exception.DistributedLockException
import ai.torrovo.pulsar.common.collect.UrlFeederHelper
import ai.torrovo.pulsar.common.collect.collector.DataCollector
import ai.torrovo.pulsar.common.collect.collector.UrlCacheCollector
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.skeleton.common.collect.PriorityDataCollectorsTableFormatter
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.common.Runtimes
import ai.torrovo.scent.rest.api.service.CrawlSeedService
import ai.torrovo.scent.rest.api.service.scrape.Task48HourHistoryService
import ai.torrovo.scent.rest.api.service.scrape.TaskMonthlyHistoryService
import ai.torrovo.scent.rest.api.service.scrape.TaskMultiHistoryService
import ai.torrovo.scent.rest.api.service.v1.ScrapeServiceV1
import ai.torrovo.scent.rest.api.service.v2.ScrapeServiceV2
import org.slf4j.LoggerFactory
import org.springframework.context.annotation.Profile
import org.springframework.scheduling.annotation.EnableScheduling
import org.springframework.scheduling.annotation.Scheduled
import org.springframework.stereotype.Component
import java.time.Instant

@Component
@EnableScheduling
@Profile("!test")
class ScentRestMonitor(
    private val seedService: CrawlSeedService,
    private val scrapeServiceV1: ScrapeServiceV1,
    private val scrapeServiceV2: ScrapeServiceV2,
    private val task48HourHistoryService: Task48HourHistoryService,
    private val taskMonthlyHistoryService: TaskMonthlyHistoryService,
    private val multiHistoryService: TaskMultiHistoryService,
    private val crawlLoop: ScentCrawlLoop,
) {
    private val logger = LoggerFactory.getLogger(ScentRestMonitor::class.java)
    private val dcLog = getLogger(DataCollector::class)
    /**
     * The custom getter builds a new helper on each read, over whatever feeder the crawl loop
     * holds at that moment, so nothing is cached here.
     */
    private val urlFeederHelper get() = UrlFeederHelper(crawlLoop.urlFeeder)

    /**
     * The first run comes 120 s after startup, and each later run starts 120 s after the previous
     * one finishes.
     */
    @Scheduled(initialDelay = INITIAL_DELAY, fixedDelay = INITIAL_DELAY)
    fun checkAndReportDataCollectors() {
        if (Runtimes.isDevInstance()) {
        }

        try {
            crawlLoop.urlFeeder.urlPool.removeDeceased()
            val collectors = crawlLoop.collectors
            dcLog.info("\n{}", PriorityDataCollectorsTableFormatter(collectors))
            dcLog.info(crawlLoop.abstract)
            logger.info(crawlLoop.abstract)

            // Remove the first url cache collector whose dead time has passed
            removeRetiredFetchCacheCollector()
        } catch (t: Throwable) {
            warnInterruptible(this, t)
        }
    }

    private fun removeRetiredFetchCacheCollector() {
        val collectors = urlFeederHelper.feeder.collectors.filterIsInstance<UrlCacheCollector>()

        // firstOrNull retires only one collector per run. If two have expired, the second goes on
        // the next run about 120 s later. A deadTime equal to now counts as expired.
        collectors.firstOrNull { it.deadTime <= Instant.now() }?.also { collector ->
            logger.info("Removing dead collector {}, dead at {}", collector.name, collector.deadTime)
            // The collector's cache is cleared before the collector is detached from the feeder by
            // name.
            collector.urlCache.deepClear()
            urlFeederHelper.remove(collector.name)
        }
    }

    /**
     * Runs 60 s after the previous run finishes, with the first run at 120 s.
     */
    @Scheduled(initialDelay = INITIAL_DELAY, fixedDelay = 60000)
    fun collectDbStats() {
        try {
            scrapeServiceV1.collectDbStats()
            multiHistoryService.collectDbStats()
        } catch (t: Throwable) {
            warnInterruptible(this, t)
        }
    }

    /**
     * Starts at 60 s, then repeats 7,200,000 ms (two hours) after each completion.
     */
    @Scheduled(initialDelay = INITIAL_DELAY / 2, fixedDelay = 2 * 3600_000)
    fun maintainScrapeTaskDb() {
        try {
            task48HourHistoryService.maintainDb()
            taskMonthlyHistoryService.maintainDb()
        } catch (t: Throwable) {
            warnInterruptible(this, t)
        }
    }

    @Scheduled(initialDelay = INITIAL_DELAY / 2, fixedDelay = 60_000)
    fun executeTopTaskBatch() {
        try {
            // Sizes are summed across every collector named SCRAPE. Queues of 40 and 50 total 90,
            // so a batch runs; 60 and 50 total 110, so it is skipped.
            if (crawlLoop.urlFeeder.findByName("SCRAPE").sumOf { it.size } < 100) {
                try {
                    scrapeServiceV1.executeTopN()
                } catch (e: DistributedLockException) {
                    logger.warn("DistributedLockException: {}", e.message)
                } catch (t: Throwable) {
                    warnInterruptible(this, t)
                }
            }
        } catch (e: Exception) {
            // This outer catch covers failures in the findByName lookup or in the size sum.
            warnInterruptible(this, e)
        }
    }

    companion object {
        /**
         * 120,000 ms is two minutes; the startup delays and the report interval derive from it.
         */
        const val INITIAL_DELAY = 120_000L
    }
}
