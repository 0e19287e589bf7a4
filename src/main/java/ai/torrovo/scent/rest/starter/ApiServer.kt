/*
 * Starts the REST service: builds the Spring application with the "rest" profile active, applies
 * ScentApiContextInitializer before the context refreshes, and registers a JVM shutdown hook.
 */
package ai.torrovo.scent.rest.starter

import ai.torrovo.scent.rest.api.ScentApiContextInitializer
import org.springframework.boot.builder.SpringApplicationBuilder

fun main(args: Array<String>) {
    SpringApplicationBuilder(ScentApiApplication::class.java)
        .profiles("rest")
        .initializers(ScentApiContextInitializer())
        .registerShutdownHook(true)
        .run(*args)
}
