package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

import ai.torrovo.pulsar.common.AppPaths
import java.nio.file.Path

/**
 * An identity a browser runs under: its own cookies and storage, shared with no other browser.
 */
data class PrivacyAgent(val id: String) {
    /** the directory the browser of this agent keeps its data in */
    val contextDir: Path get() = AppPaths.getProcTmp("context", id)
}

/**
 * Makes the privacy agents of new privacy contexts. The class is named by the setting `privacy.agent.generator.class`.
 */
interface PrivacyAgentGenerator {
    fun next(): PrivacyAgent
}
