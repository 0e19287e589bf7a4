package ai.torrovo.pulsar.ql

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.config.VolatileConfig

/**
 * The config of an SQL session, layered on its context's config.
 */
class SessionConfig(val sessionDelegate: SessionDelegate, fallback: ImmutableConfig) : VolatileConfig(fallback)
