package ai.torrovo.scent.context.support

import ai.torrovo.pulsar.skeleton.context.support.PulsarContextConfiguration
import org.springframework.context.ConfigurableApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * A scent context whose components come from [PulsarContextConfiguration], or from the given application context.
 */
open class BasicScentContext(
    applicationContext: ConfigurableApplicationContext = AnnotationConfigApplicationContext(PulsarContextConfiguration::class.java)
) : AbstractScentContext(applicationContext)
