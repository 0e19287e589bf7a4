/*
 * Wires the REST API to the crawler. Spring builds it only after the scentContextConfiguration
 * bean, with the autoconfigure packages scanned and the Mongo distributed lock enabled. Besides a
 * metrics JSON module and a RestTemplate bean, its post-construct hooks hand the task handler to a
 * CrawlSeedV3Loader and feed the URL loader into the crawl loop's URL feeder as a collector.
 */
package ai.torrovo.scent.rest.api

import ai.torrovo.commons.distributed.lock.mongo.configuration.EnableMongoDistributedLock
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.collect.ExternalUrlLoader
import ai.torrovo.pulsar.common.collect.UrlFeederHelper
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.common.metrics.MetricFilters
import ai.torrovo.scent.boot.autoconfigure.common.ScrapeTaskHandler
import ai.torrovo.scent.boot.autoconfigure.component.CrawlSeedV3Loader
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.boot.autoconfigure.component.ScentGlobalCache
import ai.torrovo.scent.boot.autoconfigure.component.ScrapeTaskV1Handler

import com.codahale.metrics.json.MetricsModule
import com.fasterxml.jackson.databind.Module

import jakarta.annotation.PostConstruct

import java.util.concurrent.TimeUnit

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.DependsOn
import org.springframework.web.client.RestTemplate

@Configuration
@EnableMongoDistributedLock
@ComponentScan(
    "ai.torrovo.scent.boot.autoconfigure", "ai.torrovo.scent.boot.autoconfigure.component"
)
@DependsOn("scentContextConfiguration")
class ScentApiConfiguration(
    val urlLoader: ExternalUrlLoader,
    val globalCache: ScentGlobalCache,
    val crawlLoop: ScentCrawlLoop,
    val taskV1Handler: ScrapeTaskV1Handler,
    val conf: ImmutableConfig,
) {
    private val logger = getLogger(this)

    @Bean
    fun metricsModule(): Module {
        // Metrics whose names contain "._." are left out of the JSON; rates are written per
        // second, durations in milliseconds, and samples are not shown.
        val filter = MetricFilters.notContains("._.")
        return MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false, filter)
    }

    @Bean
    fun getRestTemplate(): RestTemplate {
        return RestTemplate()
    }

    /**
     * Only a CrawlSeedV3Loader takes the handler; for any other ExternalUrlLoader the as? cast
     * yields null and nothing happens.
     */
    @PostConstruct
    fun initCrawlSeedLoader() {
        (urlLoader as? CrawlSeedV3Loader)?.taskV1Handler = taskV1Handler
    }

    /**
     * Add a data collector to collect the external data.
     * */
    @PostConstruct
    fun initializeDataCollectors() {
        val taskName = "SCRAPE"
        val priority = ScrapeTaskHandler.DEFAULT_TASK_PRIORITY.value

        logger.info("Adding data collector for $taskName with priority $priority ... | crawl loop: {}", crawlLoop)
        // The collector is made on the crawl loop's own URL feeder, so URLs from urlLoader enter
        // that loop under the name SCRAPE at the default scrape priority; the label carries the
        // same name.
        val helper = UrlFeederHelper(crawlLoop.urlFeeder)
        val collector = helper.create(taskName, priority, urlLoader)
        collector.labels.add(taskName)

        logger.info("Data collector is added | {}", collector.toString())
    }
}
