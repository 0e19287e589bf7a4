package ai.torrovo.pulsar.persist

import ai.torrovo.pulsar.common.HtmlIntegrity
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import ai.torrovo.pulsar.persist.model.PageModel
import java.nio.ByteBuffer
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

/**
 * A web page: its url and the stored record [page] that holds what the last fetch got.
 * The content is kept as the bytes that were fetched.
 */
abstract class WebPage(
    val url: String,
    val page: GWebPage,
    val conf: VolatileConfig
) {
    /** a number for log lines, unique in this process */
    val id = idGen.incrementAndGet()

    /** the url of this page as it was before normalization, if it differed */
    var href: String? = null

    /** values kept with this page object while it lives, never stored */
    val variables: MutableMap<String, Any?> = java.util.Collections.synchronizedMap(HashMap())

    val key get() = url
    val isNil get() = url == NIL_URL
    val isNotNil get() = !isNil
    val isInternal get() = url.startsWith(INTERNAL_URL_PREFIX)
    val isNotInternal get() = !isInternal

    /** the load arguments of the last load */
    var args: String
        get() = page.args ?: ""
        set(value) { page.args = value }

    var content: ByteBuffer?
        get() = page.content
        set(value) {
            page.content = value
            page.persistedContentLength = value?.remaining()?.toLong() ?: 0
        }

    /** the same as [content]; callers that relabel a page write the new markup through it */
    var byteBufferContent: ByteBuffer?
        get() = content
        set(value) { content = value }

    val contentAsString: String
        get() = content?.let { String(it.array(), it.arrayOffset() + it.position(), it.remaining(), Charsets.UTF_8) } ?: ""

    var contentType: String?
        get() = page.contentType
        set(value) { page.contentType = value }

    /** the length of the content as fetched */
    var contentLength: Long
        get() = page.contentLength
        set(value) { page.contentLength = value }

    /** the length of the content kept in the store; it drops to 0 when the content is removed */
    val persistedContentLength: Long get() = page.persistedContentLength

    var protocolStatus: ProtocolStatus
        get() = ProtocolStatus.fromMap(page.protocolStatus)
        set(value) { page.protocolStatus = value.toMap() }

    var createTime: Instant
        get() = Instant.ofEpochMilli(page.createTime)
        set(value) { page.createTime = value.toEpochMilli() }

    var fetchTime: Instant
        get() = Instant.ofEpochMilli(page.fetchTime)
        set(value) { page.fetchTime = value.toEpochMilli() }

    var prevFetchTime: Instant
        get() = Instant.ofEpochMilli(page.prevFetchTime)
        set(value) { page.prevFetchTime = value.toEpochMilli() }

    var fetchRetries: Int
        get() = page.fetchRetries
        set(value) { page.fetchRetries = value }

    val maxRetries: Int get() = conf.getInt("http.fetch.max.retry", 3)

    var htmlIntegrity: HtmlIntegrity
        get() = page.htmlIntegrity?.let { runCatching { HtmlIntegrity.valueOf(it) }.getOrNull() } ?: HtmlIntegrity.NOT_CHECKED
        set(value) { page.htmlIntegrity = value.name }

    /** the fields extracted from this page, if a model is stored with it */
    val pageModel: PageModel?
        get() = page.pageModel?.let { PageModel.parse(it) }

    /** named links of this page, such as the anchor groups found on it; taking the map marks it to be stored */
    val vividLinks: MutableMap<String, String>
        get() = page.vividLinks.also { page.setDirty(GWebPage.Field.VIVID_LINKS.index) }

    /** small named values kept with the page; taking the map marks it to be stored */
    val metadata: MutableMap<String, String>
        get() = page.metadata.also { page.setDirty(GWebPage.Field.METADATA.index) }

    override fun equals(other: Any?) = other is WebPage && other.url == url

    override fun hashCode() = url.hashCode()

    override fun toString() = url

    companion object {
        const val NIL_URL = "internal://nil"
        const val INTERNAL_URL_PREFIX = "internal://"
        private val idGen = AtomicInteger()
    }
}
