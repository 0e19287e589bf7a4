package ai.torrovo.pulsar.dom.data

/**
 * What a block of a page holds.
 * */
enum class BlockLabel(val text: String) {
    title("title"),
    metadata("metadata")
}
