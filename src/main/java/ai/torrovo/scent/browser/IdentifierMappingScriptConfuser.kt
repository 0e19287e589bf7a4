package ai.torrovo.scent.browser

import ai.torrovo.pulsar.browser.common.ScriptConfuser
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Renames the identifiers of injected scripts that start with `__scent_` or `__pulsar_` to random names, the same
 * identifier always to the same name until [clear], so a page cannot find the helpers by their known names.
 */
class IdentifierMappingScriptConfuser : ScriptConfuser {
    private val names = ConcurrentHashMap<String, String>()
    @Volatile
    private var enabled = true

    override fun confuse(script: String): String {
        if (!enabled) {
            return script
        }
        return IDENTIFIER.replace(script) { m -> names.computeIfAbsent(m.value) { newName() } }
    }

    /** scripts keep their identifiers until [reset]; the names given so far are forgotten */
    override fun clear() {
        enabled = false
        names.clear()
    }

    override fun reset() {
        enabled = true
    }

    private fun newName(): String {
        val chars = "abcdefghijklmnopqrstuvwxyz"
        return "__" + (1..12).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }

    companion object {
        private val IDENTIFIER = Regex("""\b__(scent|pulsar)_\w+""")
    }
}
