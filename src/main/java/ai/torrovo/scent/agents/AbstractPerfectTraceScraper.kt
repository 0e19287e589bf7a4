/*
 * Extends link creation so that each link surviving normalization gets two browser hooks. After
 * launch, the browser visits the page's origin, pauses, and is warmed up by one BrowseRPA shared
 * across this scraper's links. Before each fetch, it waits on the referrer and the previous page.
 */
package ai.torrovo.scent.agents

import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.crawl.common.url.ListenableHyperlink
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.rpa.BrowseRPA
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.rpa.DefaultBrowseRPA
import ai.torrovo.scent.skeleton.ScentSession
import kotlinx.coroutines.delay

abstract class AbstractPerfectTraceScraper(session: ScentSession): AbstractScraper(session) {

    private val rpa: BrowseRPA = DefaultBrowseRPA()

    override fun createListenableHyperlink(link: Hyperlink): ListenableHyperlink? {
        return super.createListenableHyperlink(link)?.also { newLink ->
            newLink.eventHandlers.browseEventHandlers.onBrowserLaunched.addLast { page, driver ->
                val origin = URLUtils.getOrigin(page.url)
                driver.navigateTo(origin)
                delay(1000)
                rpa.warnUpBrowser(page, driver)
            }

            newLink.eventHandlers.browseEventHandlers.onWillFetch.addLast { page, driver ->
                rpa.waitForReferrer(page, driver)
                rpa.waitForPreviousPage(page, driver)
            }
        }
    }
}
