package ai.torrovo.pulsar.skeleton.crawl

import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.crawl.fetch.driver.WebDriver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A list of handlers called in the order they were added.
 */
class WebPageHandlers {
    private val handlers = CopyOnWriteArrayList<(WebPage) -> Any?>()

    fun addLast(handler: (WebPage) -> Any?): WebPageHandlers {
        handlers.add(handler)
        return this
    }

    operator fun invoke(page: WebPage) = handlers.forEach { it(page) }
}

/**
 * A list of handlers called in the order they were added, with the page and the browser driver that deals with it.
 */
class WebDriverHandlers {
    private val handlers = CopyOnWriteArrayList<suspend (WebPage, WebDriver) -> Any?>()

    fun addLast(handler: suspend (WebPage, WebDriver) -> Any?): WebDriverHandlers {
        handlers.add(handler)
        return this
    }

    suspend operator fun invoke(page: WebPage, driver: WebDriver) = handlers.forEach { it(page, driver) }
}

/** handlers of the load of a page */
open class LoadEventHandlers {
    /** called after the page is loaded, from the store or by a fetch */
    val onLoaded = WebPageHandlers()
}

/** handlers of the fetch of a page in a browser */
open class BrowseEventHandlers {
    /** called once a new browser is ready, before it fetches its first page */
    val onBrowserLaunched = WebDriverHandlers()
    /** called before the browser goes to the page */
    val onWillFetch = WebDriverHandlers()
    /** called when the document is ready, before its content is taken */
    val onDocumentActuallyReady = WebDriverHandlers()
}

/**
 * The handlers called along the load of a page.
 */
abstract class PageEventHandlers(
    val loadEventHandlers: LoadEventHandlers = LoadEventHandlers(),
    val browseEventHandlers: BrowseEventHandlers = BrowseEventHandlers()
)
