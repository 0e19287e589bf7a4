package ai.torrovo.pulsar.browser.common

/**
 * Rewrites a script before it is injected into pages.
 */
fun interface ScriptConfuser {
    fun confuse(script: String): String

    /** stop rewriting: scripts pass unchanged until [reset] */
    fun clear() {}

    /** rewrite scripts again */
    fun reset() {}

    companion object {
        val IDENTITY = ScriptConfuser { it }
    }
}
