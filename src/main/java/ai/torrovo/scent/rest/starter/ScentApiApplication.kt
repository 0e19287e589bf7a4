/*
 * Root configuration class that main hands to the builder; its annotations assemble the context
 * from XML-defined beans, two scanned packages and Mongo repositories.
 */
package ai.torrovo.scent.rest.starter

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.context.annotation.ComponentScan
import org.springframework.context.annotation.ImportResource
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories

/**
 * Mongo repository interfaces are looked up only under the persist package.
 */
@ImportResource("classpath:config/app/app-beans/app-context.xml")
@SpringBootApplication
@ComponentScan(value = ["ai.torrovo.scent.boot.autoconfigure", "ai.torrovo.scent.rest.api"])
@EnableMongoRepositories("ai.torrovo.scent.boot.autoconfigure.persist")
open class ScentApiApplication
