/*
 * One DOM annotation: a required vi with optional label, URL and text.
 */
package ai.torrovo.scent.rest.api.serialize

data class DOMAnnotation(
    var vi: String,
    var label: String? = null,
    var url: String? = null,
    var text: String? = null
)
