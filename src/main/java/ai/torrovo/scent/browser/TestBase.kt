/*
 * Shared base for web tests: runs under ScentWebTest with the test profile and injects config, a
 * TestRestTemplate and a ScentSession. context reads through session on every access, so it needs
 * session injected first.
 */
package ai.torrovo.scent.browser

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.skeleton.context.PulsarContext
import ai.torrovo.scent.boot.test.ScentWebTest
import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.web.client.TestRestTemplate
import org.springframework.test.context.ActiveProfiles

@ScentWebTest
@ActiveProfiles("test")
class TestBase {

    /**
     * Hard-coded and not read anywhere in this class.
     */
    val port = 8182
    @Autowired
    lateinit var conf: ImmutableConfig
    @Autowired
    lateinit var restTemplate: TestRestTemplate
    @Autowired
    lateinit var session: ScentSession

    val context: PulsarContext
        get() = session.context
}
