/*
 * Bundles a portal URL, an argument string and an optional item URL normalizer.
 */
package ai.torrovo.scent.tools

data class HarvestProjectConfig(
    val portalUrl: String, val args: String, val itemURLNormalizer: ItemURLNormalizer?
)
