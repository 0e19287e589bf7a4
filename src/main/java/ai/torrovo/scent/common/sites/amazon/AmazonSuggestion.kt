/*
 * Holds one Amazon suggestion's alias, keyword, isfb and crid as mutable strings.
 */
package ai.torrovo.scent.common.sites.amazon

data class AmazonSuggestion(
    var alias: String,
    var keyword: String,
    var isfb: String,
    var crid: String,
) {
}
