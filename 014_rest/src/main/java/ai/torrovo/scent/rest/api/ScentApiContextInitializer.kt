package ai.torrovo.scent.rest.api

import ai.torrovo.scent.ScentEnvironment
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts

import org.springframework.context.ApplicationContextInitializer
import org.springframework.context.support.AbstractApplicationContext

class ScentApiContextInitializer: ApplicationContextInitializer<AbstractApplicationContext> {
    override fun initialize(applicationContext: AbstractApplicationContext) {
        // make sure the vital environment is ready
        ScentEnvironment().ensureVitalEnvironment()
        // init the sql-context
        ScentSQLContexts.create(applicationContext)
    }
}
