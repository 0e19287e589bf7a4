package ai.torrovo.pulsar.browser.common

import org.slf4j.LoggerFactory

/**
 * Loads the scripts that a browser runs in every page before the page's own scripts: the classpath resources
 * listed in [RESOURCES], joined in order and passed through [BrowserSettings.SCRIPT_CONFUSER].
 */
class ScriptLoader {
    private val logger = LoggerFactory.getLogger(ScriptLoader::class.java)

    fun getPreloadJs(): String {
        val script = RESOURCES.joinToString("\n;\n") { resource ->
            val stream = javaClass.classLoader.getResourceAsStream(resource)
            if (stream == null) {
                logger.warn("Script resource is not found | {}", resource)
                ""
            } else {
                stream.use { String(it.readAllBytes(), Charsets.UTF_8) }
            }
        }
        return BrowserSettings.SCRIPT_CONFUSER.confuse(script)
    }

    companion object {
        /** classpath paths of the scripts, in the order they run; pulsar's own helpers first */
        val RESOURCES: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList(listOf("inject/js/__pulsar_utils__.js"))
    }
}
