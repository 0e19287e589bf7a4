/*
 * Starts the full Spring Boot test context with Mongo repositories enabled and
 * ScentTestContextInitializer applied, then runs one smoke test that fails if that context cannot
 * load.
 */
package ai.torrovo.scent

import ai.torrovo.pulsar.common.alwaysTrue
import ai.torrovo.scent.boot.test.ScentTestContextInitializer
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories
import org.springframework.test.context.ContextConfiguration

@SpringBootTest
@EnableMongoRepositories
@ContextConfiguration(initializers = [ScentTestContextInitializer::class])
class TestBase {
    @Test
    open fun smoke() {
        // Passes only when alwaysTrue() returns true, so the check that matters is that the
        // context started.
        assertTrue(alwaysTrue())
    }
}
