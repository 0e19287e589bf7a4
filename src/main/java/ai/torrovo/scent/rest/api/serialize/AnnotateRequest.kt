/*
 * Request pairing a URL and optional args with DOM annotations.
 */
package ai.torrovo.scent.rest.api.serialize

data class AnnotateRequest(
    val authToken: String,
    var url: String,
    val args: String? = null,
    val annotations: List<DOMAnnotation>
)
