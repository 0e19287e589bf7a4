// Stand-in for the vendor chat-model client (a remote LLM API): no model is reached from here.
package ai.torrovo.pulsar.external

/** A chat model: answers a user message, optionally under a system message. */
interface ChatModel {
    fun call(userMessage: String): ModelResponse = call(userMessage, "")

    fun call(userMessage: String, systemMessage: String): ModelResponse
}
