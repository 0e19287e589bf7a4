/*
 * Sends text to a ChatModel built from the injected config, either a single prompt or a user
 * message with a system message, and returns the model's response unchanged.
 */
package ai.torrovo.scent.rest.api.service.ai

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.external.ChatModel
import ai.torrovo.pulsar.external.ChatModelFactory
import ai.torrovo.pulsar.external.ModelResponse
import org.springframework.stereotype.Service

/**
 * A simple chat service that uses a chat model to generate chat responses
 */
@Service
class ChatService(
    val conf: ImmutableConfig
) {

    /**
     * This getter has no backing field, so every access calls getOrCreate again with the same
     * config.
     */
    val chatModel: ChatModel get() = ChatModelFactory.getOrCreate(conf)

    fun generate(prompt: String): ModelResponse {
        return chatModel.call(prompt)
    }

    fun generate(userMessage: String, systemMessage: String): ModelResponse {
        return chatModel.call(userMessage, systemMessage)
    }
}
