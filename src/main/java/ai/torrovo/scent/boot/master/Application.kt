/*
 * Declares a Spring configuration named masterConfiguration that enables scheduled tasks and scans
 * the autoconfigure and REST API packages for components.
 */
package ai.torrovo.scent.boot.master

import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.Configuration
import org.springframework.scheduling.annotation.EnableScheduling

@Configuration("masterConfiguration")
@EnableScheduling
@ComponentScan(
        "ai.torrovo.scent.boot.autoconfigure",
        "ai.torrovo.scent.rest.api",
)
class Application
