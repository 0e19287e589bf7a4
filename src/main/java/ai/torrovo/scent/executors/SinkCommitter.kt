package ai.torrovo.scent.executors

import ai.torrovo.pulsar.common.getLogger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** the answer of a sink to a commit */
data class SinkResponse(
    val statusCode: Int,
    val headers: Map<String, List<String>> = mapOf(),
    val body: String? = null,
)

/**
 * Posts results (JSON) to the callback urls of their requesters, without waiting; the sink's answer, or a
 * status 503 when the sink is not reached, goes to the given handler.
 */
class SinkCommitter(private val timeout: Duration = Duration.ofSeconds(30)) {
    private val logger = getLogger(this)
    private val client = HttpClient.newBuilder().connectTimeout(timeout).build()

    fun commit(body: String, callbackUrl: String, onResponse: (SinkResponse) -> Unit) {
        val request = HttpRequest.newBuilder(URI.create(callbackUrl)).timeout(timeout)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle { response, error ->
            val sinkResponse = if (response != null) SinkResponse(response.statusCode(), response.headers().map(), response.body())
            else SinkResponse(503, body = error?.message).also { logger.warn("Failed to commit to {} | {}", callbackUrl, error?.message) }
            runCatching { onResponse(sinkResponse) }.onFailure { logger.warn("Failed to handle the sink response", it) }
        }
    }
}
