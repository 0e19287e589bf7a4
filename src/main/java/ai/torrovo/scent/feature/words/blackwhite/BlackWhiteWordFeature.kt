package ai.torrovo.scent.feature.words.blackwhite

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.scent.feature.BlockFeature

/**
 * Validates texts against word lists: a text is valid if it is not blank, holds no black word and,
 * when there are white words, holds one of them. The lists are the classpath resources
 * `feature/words/<name>.black.txt` and `.white.txt`, one word a line, and may be missing.
 * */
abstract class BlackWhiteWordFeature(conf: ImmutableConfig, name: String, vararg phases: Phase) : BlockFeature(conf, *phases) {
    val blackWords: Set<String> = loadWords("feature/words/$name.black.txt")

    val whiteWords: Set<String> = loadWords("feature/words/$name.white.txt")

    fun validate(text: String): Boolean {
        if (text.isBlank()) return false
        val t = text.lowercase()
        return blackWords.none { it in t } && (whiteWords.isEmpty() || whiteWords.any { it in t })
    }

    private fun loadWords(resource: String): Set<String> {
        val lines = if (ResourceLoader.getResource(resource) != null) ResourceLoader.readAllLines(resource) else listOf()
        return lines.map { it.trim().lowercase() }.filterTo(HashSet()) { it.isNotEmpty() && !it.startsWith("#") }
    }
}
