/*
 * Spring configuration that hands out SQL contexts and sessions and, when its String bean is
 * created, makes the injected crawl loop the only registered crawl loop. Context and session beans
 * are prototype-scoped, so each injection gets a new instance. The activation method stops the
 * loops, swaps the list, restarts them, then creates and logs a context.
 */
package ai.torrovo.scent.boot.autoconfigure

import ai.torrovo.pulsar.common.collect.ExternalUrlLoader
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.skeleton.crawl.CrawlLoops
import ai.torrovo.pulsar.protocol.browser.emulator.BrowserEmulatedFetcher
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.ql.h2.context.ScentSQLContext
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import org.slf4j.Logger
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Scope
import org.springframework.core.Ordered
import org.springframework.core.annotation.Order

@Configuration
open class ScentSQLContextAutoConfiguration(
    val applicationContext: ApplicationContext,
    val crawlLoop: ScentCrawlLoop,
    val crawlLoops: CrawlLoops,
    val urlLoader: ExternalUrlLoader,
    val browserEmulatedFetcher: BrowserEmulatedFetcher,
    val unmodifiedConfig: ImmutableConfig,
) {
    private val logger: Logger = getLogger(ScentSQLContextAutoConfiguration::class.java)

    @Bean
    @Scope("prototype")
    open fun getScentContext(): ScentSQLContext {
        // Builds a new context from the application context on every lookup.
        return ScentSQLContexts.create(applicationContext)
    }

    @Bean
    @Scope("prototype")
    open fun getScentSession(): BasicScentSession {
        // Each session is created from its own new context.
        return getScentContext().createSession()
    }

    /**
     * A @Bean method must not be void: the bean is the display of the started loops.
     */
    @Order(Ordered.HIGHEST_PRECEDENCE)
    @Bean
    open fun activateContext(): String {
        // reset crawl loop
        crawlLoops.stop()
        // Stopping first means the cleared loops are not left running.
        crawlLoops.loops.clear()
        crawlLoops.loops.add(crawlLoop)
        crawlLoops.start()

        val context = ScentSQLContexts.create(applicationContext)

        // joinToString separates the loop displays with ", ".
        val display = crawlLoops.loops.joinToString { it.display }
        logger.info("Context is activated: {}", context)
        logger.info("Crawl loops is started: {}", display)
        return display
    }
}
