/*
 * Holds one scraped row: its group, label and text, empty when absent.
 */
package ai.torrovo.scent.tools

data class PrivacyItem(
    val group: String,
    val name: String,
    val value: String = ""
)
