package ai.torrovo.pulsar.skeleton

/**
 * The base of the settings classes; a subclass sets process-wide settings as system properties, so every
 * context made afterwards reads them.
 */
open class PulsarSettings
