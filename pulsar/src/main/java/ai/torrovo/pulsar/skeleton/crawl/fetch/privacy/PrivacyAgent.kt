package ai.torrovo.pulsar.skeleton.crawl.fetch.privacy

/**
 * An identity a browser runs under: its own cookies and storage, shared with no other browser.
 */
data class PrivacyAgent(val id: String)

/**
 * Makes the privacy agents of new privacy contexts. The class is named by the setting `privacy.agent.generator.class`.
 */
interface PrivacyAgentGenerator {
    fun next(): PrivacyAgent
}
