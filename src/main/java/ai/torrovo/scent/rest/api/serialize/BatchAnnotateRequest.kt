/*
 * Carries an auth token and DOM annotations, without a page URL.
 */
package ai.torrovo.scent.rest.api.serialize

data class BatchAnnotateRequest(
    val authToken: String,
    val annotations: List<DOMAnnotation>
)
