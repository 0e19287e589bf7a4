// Stand-in for the vendor chat-model client: with no remote LLM, the model it gives answers nothing.
package ai.torrovo.pulsar.external

import ai.torrovo.pulsar.common.config.ImmutableConfig

object ChatModelFactory {
    private val model = object : ChatModel {
        override fun call(userMessage: String, systemMessage: String) =
            ModelResponse("", ResponseState.OTHER)
    }

    /** The one local model, whatever the configuration. */
    fun getOrCreate(conf: ImmutableConfig): ChatModel = model
}
