package ai.torrovo.pulsar.skeleton.crawl.common

import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.persist.model.GoraWebPage
import ai.torrovo.pulsar.skeleton.common.persist.ext.options
import ai.torrovo.pulsar.skeleton.common.urls.NormURL

object FetchEntry {
    /** a new page for [normUrl] that was never fetched, carrying the load options */
    fun createPageShell(normUrl: NormURL): WebPage {
        val page = GoraWebPage.newWebPage(normUrl.spec, normUrl.options.conf, normUrl.href)
        page.args = normUrl.args
        page.options = normUrl.options
        return page
    }
}
