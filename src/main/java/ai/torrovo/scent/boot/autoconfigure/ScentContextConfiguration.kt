package ai.torrovo.scent.boot.autoconfigure

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.ql.h2.context.ScentSQLContext
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Configuration

/**
 * Makes the scent SQL context over the application context and activates it, as soon as this configuration is
 * made, so that it holds the components of the application context (app-context.xml) and is the active context
 * before any component that looks it up (the crawl loop, the REST configuration: `@DependsOn("scentContextConfiguration")`).
 */
@Configuration("scentContextConfiguration")
class ScentContextConfiguration(applicationContext: ApplicationContext) {
    private val logger = getLogger(this)

    val scentContext: ScentSQLContext = ScentSQLContexts.create(applicationContext)

    init {
        logger.info("Scent context #{} is active", scentContext.id)
    }
}
