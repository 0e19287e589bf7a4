/*
 * Carries an auth token, a target url and optional settings; only the token cannot be reassigned.
 */
package ai.torrovo.scent.rest.api.serialize

/**
 * Only proxyLinks and noScripts default to true; every other optional field defaults to null.
 */
data class W3DocumentRequest(
    val authToken: String,
    var url: String,
    var args: String? = null,
    var fragmentCss: String? = null,
    var proxyLinks: Boolean = true,
    var noStyle: Boolean? = null,
    var noImg: Boolean? = null,
    var noMedia: Boolean? = null,
    var noScripts: Boolean? = true,
    var noAttributes: Boolean? = null,
    var noCustomAttributes: Boolean? = null,
    var minimal: Boolean? = null
)
