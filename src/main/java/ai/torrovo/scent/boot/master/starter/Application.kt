/*
 * Boots the master node as a Spring Boot application that loads an XML bean context, scans the
 * master, autoconfigure and REST API packages, and enables MongoDB repositories in the persist
 * package. Besides taking the cache factory, session and context by injection, it defines three
 * beans: a runner that dumps every bean name to a file, and two H2 servers whose lifecycle Spring
 * controls.
 */
package ai.torrovo.scent.boot.master.starter

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.scent.ScentSession

import javax.annotation.PostConstruct

import org.h2.tools.Server
import org.springframework.boot.CommandLineRunner
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.ImportResource
import org.springframework.core.annotation.Order
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories

@SpringBootApplication
@ImportResource("classpath:config/app/app-beans/app-context.xml")
@ComponentScan(
        "ai.torrovo.scent.boot.master",
        "ai.torrovo.scent.boot.autoconfigure",
        "ai.torrovo.scent.rest.api",
)
@EnableMongoRepositories("ai.torrovo.scent.boot.autoconfigure.persist")
class Application(
        val globalCacheFactory: GlobalCacheFactory,
        val session: ScentSession,
        val applicationContext: ApplicationContext
) {
    @PostConstruct
    fun initialize() {

    }

    @Bean
    fun commandLineRunner(ctx: ApplicationContext): CommandLineRunner {
        println("Context: $ctx")

        // The runner runs once the context is refreshed and writes the sorted bean definition
        // names, one per line, to spring-beans.txt under the temp path.
        return CommandLineRunner {
            val beanNames = ctx.beanDefinitionNames.sorted().joinToString("\n") { it }
            AppFiles.saveTo(beanNames, AppPaths.getTmp("spring-beans.txt"))
        }
    }

    /**
     * Spring calls start after creating the TCP server and calls stop when the context shuts down.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    @Order(0)
    fun h2Server(): Server {
        return Server.createTcpServer()
    }

    @Bean(initMethod = "start", destroyMethod = "stop")
    @Order(0)
    fun h2WebServer(): Server {
        return Server.createWebServer()
    }
}
