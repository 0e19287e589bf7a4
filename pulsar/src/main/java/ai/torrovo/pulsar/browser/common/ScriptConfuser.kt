package ai.torrovo.pulsar.browser.common

/**
 * Rewrites a script before it is injected into pages.
 */
fun interface ScriptConfuser {
    fun confuse(script: String): String

    companion object {
        val IDENTITY = ScriptConfuser { it }
    }
}
