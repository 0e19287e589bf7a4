/*
 * Holds the settings for a regex URL normalizer: a capture pattern, an output template and an
 * optional filter.
 */
package ai.torrovo.scent.tools

data class ItemURLNormalizer(
    val urlCapturer: String,
    val normalizedURLTemplate: String,
    val urlFilter: String?
)
