// Stand-in for the vendor chat-model client: the answer of a model call.
package ai.torrovo.pulsar.external

enum class ResponseState { STOP, LENGTH, OTHER }

data class ModelResponse(val content: String, val state: ResponseState = ResponseState.STOP)
