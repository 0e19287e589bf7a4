package ai.torrovo.pulsar.persist.model

import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.gora.generated.GWebPage
import java.time.Instant

/**
 * A web page backed by a Gora record.
 */
class GoraWebPage(url: String, page: GWebPage, conf: VolatileConfig) : WebPage(url, page, conf) {

    /** copy every stored field of [other] into this page; buffers and maps are shared, not copied */
    fun unsafeCloneGPage(other: WebPage) {
        GWebPage.SCHEMA.fields.forEach { page.put(it.pos(), other.page.get(it.pos())) }
    }

    companion object {
        val NIL: WebPage = GoraWebPage(NIL_URL, GWebPage(), VolatileConfig.UNSAFE)

        /** a new page that was never fetched */
        fun newWebPage(url: String, conf: VolatileConfig, href: String? = null): GoraWebPage {
            val page = GoraWebPage(url, GWebPage(), conf)
            page.href = href
            page.createTime = Instant.now()
            return page
        }

        /** a page over a record read from the store */
        fun box(url: String, page: GWebPage, conf: VolatileConfig) = GoraWebPage(url, page, conf)
    }
}
