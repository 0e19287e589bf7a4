package ai.torrovo.pulsar.dom.data

/**
 * How a block of a page is laid out.
 * */
enum class BlockPattern(val text: String) {
    List("list"),
    Table("table")
}
