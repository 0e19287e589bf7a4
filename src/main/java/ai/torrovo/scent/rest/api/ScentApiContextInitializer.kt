package ai.torrovo.scent.rest.api

import ai.torrovo.scent.ScentEnvironment
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts

import org.springframework.context.ApplicationContextInitializer
import org.springframework.context.ApplicationListener
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.context.support.AbstractApplicationContext

class ScentApiContextInitializer: ApplicationContextInitializer<AbstractApplicationContext> {
    override fun initialize(applicationContext: AbstractApplicationContext) {
        // make sure the vital environment is ready
        ScentEnvironment().ensureVitalEnvironment()
        // init the sql-context once the application context holds its beans: made before the refresh, it would make
        // components of its own (ScentContextConfiguration makes it earlier, during the refresh, where it is imported)
        applicationContext.addApplicationListener(ApplicationListener<ContextRefreshedEvent> {
            if (it.applicationContext === applicationContext) ScentSQLContexts.create(applicationContext)
        })
    }
}
