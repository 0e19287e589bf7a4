package ai.torrovo.pulsar.skeleton.crawl.fetch

import ai.torrovo.pulsar.persist.ProtocolStatus

/**
 * What a fetch got: the status, and the page content if there is any.
 */
class FetchResponse(
    val status: ProtocolStatus,
    val content: ByteArray? = null,
    val contentType: String? = null
)
