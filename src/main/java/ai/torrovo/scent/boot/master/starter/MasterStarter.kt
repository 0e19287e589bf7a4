/*
 * Launches the master application with the rest and master profiles, applies
 * ScentContextInitializer before the context refreshes, and registers a JVM shutdown hook.
 */
package ai.torrovo.scent.boot.master.starter

import ai.torrovo.scent.boot.autoconfigure.ScentContextInitializer

import org.springframework.boot.builder.SpringApplicationBuilder

fun main(args: Array<String>) {
   SpringApplicationBuilder(Application::class.java)
           .profiles("rest", "master")
           .initializers(ScentContextInitializer())
           .registerShutdownHook(true)
           .run(*args)
}
