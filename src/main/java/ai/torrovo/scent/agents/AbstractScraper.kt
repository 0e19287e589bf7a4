/*
 * Base scraper that turns hyperlinks into ListenableHyperlink objects and passes them to a
 * ScentSession, loading at once via scrape or queueing via submit. Without a given session, each
 * instance creates its own from ScentSQLContexts.
 */
package ai.torrovo.scent.agents

import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.skeleton.crawl.common.url.ListenableHyperlink
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import ai.torrovo.scent.skeleton.ScentSession

/**
 * A scraper is used to scrape pages from the Internet.
 * */
abstract class AbstractScraper(
    val session: ScentSession = ScentSQLContexts.createSession()
): Scraper {
    override val authToken: String = ""

    override val name: String = ""

    override val manifest: String = ""

    override val description: String = ""

    override fun scrape(url: String) {
        createListenableHyperlink(url)?.let { this.session.load(it) }
    }

    /**
     * A ListenableHyperlink is submitted as it is, keeping its handlers; other links are rebuilt
     * first and dropped when normalization fails.
     */
    override fun submit(link: Hyperlink) {
        (link as? ListenableHyperlink)?.let {
            this.session.submit(link)
        } ?: createListenableHyperlink(link)?.let {
            this.session.submit(it)
        }
    }

    /**
     * Subclass hook: only the URL is normalized, while text, args, href, referrer and priority are
     * copied unchanged.
     */
    override fun createListenableHyperlink(link: Hyperlink): ListenableHyperlink? {
        val url = normalize(link.url) ?: return null

        return ListenableHyperlink(url, link.text, args = link.args, href = link.href, referrer = link.referrer, priority = link.priority)
    }
}
