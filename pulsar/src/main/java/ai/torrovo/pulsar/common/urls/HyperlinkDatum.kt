package ai.torrovo.pulsar.common.urls

/**
 * The serializable form of a hyperlink.
 */
data class HyperlinkDatum(val url: String, val text: String = "")
