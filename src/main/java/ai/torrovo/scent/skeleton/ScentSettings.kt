/*
 * Extends Pulsar settings with a method that selects the configured privacy agent generator class.
 */
package ai.torrovo.scent.skeleton

import ai.torrovo.pulsar.skeleton.PulsarSettings
import ai.torrovo.pulsar.skeleton.crawl.fetch.privacy.PrivacyManager

open class ScentSettings: PulsarSettings() {

    fun withConfiguredPrivacyAgents() {
        // It sets a JVM-wide system property, so the choice applies to the whole process, not just
        // this settings object.
        System.setProperty(
            PrivacyManager.GENERATOR_CLASS,
            "ai.torrovo.scent.context.privacy.ConfiguredPrivacyAgentGenerator"
        )
    }
}
