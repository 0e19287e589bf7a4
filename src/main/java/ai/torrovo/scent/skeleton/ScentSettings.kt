package ai.torrovo.scent.skeleton

import ai.torrovo.pulsar.skeleton.PulsarSettings

open class ScentSettings: PulsarSettings() {

    fun withConfiguredPrivacyAgents() {
        // Sets a process-wide JVM system property, replacing any earlier value.
        System.setProperty(
            "privacy.agent.generator.class",
            "ai.torrovo.scent.context.privacy.ConfiguredPrivacyAgentGenerator"
        )
    }
}
