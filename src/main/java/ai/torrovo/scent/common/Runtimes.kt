package ai.torrovo.scent.common

import ai.torrovo.pulsar.common.AppContext

object Runtimes {
    /**
     * Whether this is a developer's instance rather than a registered crawler; the system property
     * `scent.instance.dev` decides if it is set.
     */
    fun isDevInstance(): Boolean {
        return System.getProperty("scent.instance.dev")?.toBoolean() ?: (AppContext.HOST_NAME !in REGISTERED_CRAWLERS)
    }

    /**
     * The host name as shown to clients: reversed and ROT13-coded, so responses do not expose it
     * while operators can still read it back.
     */
    fun getTwistedHostname(): String {
        return AppContext.HOST_NAME.reversed().map { c ->
            when (c) {
                in 'a'..'z' -> 'a' + (c - 'a' + 13) % 26
                in 'A'..'Z' -> 'A' + (c - 'A' + 13) % 26
                else -> c
            }
        }.joinToString("")
    }
}
