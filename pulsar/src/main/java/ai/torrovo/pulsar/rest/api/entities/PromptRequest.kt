package ai.torrovo.pulsar.rest.api.entities

/**
 * A request to load [url] with the load arguments [args] and, once the document is ready in the browser, to
 * perform each of [actions] there.
 */
data class PromptRequest(
    val url: String,
    val args: String? = null,
    val actions: List<String>? = null,
)
