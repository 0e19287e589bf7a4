package ai.torrovo.scent.ql.h2.context

import ai.torrovo.pulsar.skeleton.context.support.PulsarContextConfiguration
import ai.torrovo.scent.ql.h2.context.support.AbstractScentSQLContext
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * The scent SQL context over an application context, by default one with the core components.
 */
open class ScentSQLContext(
    applicationContext: ConfigurableApplicationContext = AnnotationConfigApplicationContext(PulsarContextConfiguration::class.java)
) : AbstractScentSQLContext(applicationContext)
