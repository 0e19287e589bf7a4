/*
 * Harvest request for a portal URL with optional args, HTML and remoteAddr; withHtml defaults to
 * false.
 */
package ai.torrovo.scent.rest.api.serialize

data class HarvestRequest(
    val authToken: String,
    val portalUrl: String,
    val args: String? = null,
    val htmlContent: String? = null,
    var remoteAddr: String? = null,
    var withHtml: Boolean = false
)
