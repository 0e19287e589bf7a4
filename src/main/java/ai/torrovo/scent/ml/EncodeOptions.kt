/*
 * Immutable encoding settings; every field has a default, so callers pass only overrides.
 */
package ai.torrovo.scent.ml

import java.nio.file.Path

class EncodeOptions(
    val datasetPath: Path? = null,
    val autoSave: Boolean = false,
    val labels: List<String> = listOf(),
    val nGram: Int = 4,
    val maxTextLength: Int = 200
) {
}
