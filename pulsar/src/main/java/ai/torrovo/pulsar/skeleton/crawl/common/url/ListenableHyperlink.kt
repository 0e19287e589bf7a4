/*
 * Adds page event handlers to a Hyperlink, so that a load can call listeners that belong to this
 * one link.
 */
package ai.torrovo.pulsar.skeleton.crawl.common.url

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.event.impl.DefaultPageEventHandlers

/**
 * A hyperlink whose load calls its own page event handlers.
 */
open class ListenableHyperlink(
    url: String,
    text: String = "",
    order: Int = 0,
    referrer: String? = null,
    args: String? = null,
    href: String? = null,
    priority: Int = Priority13.NORMAL.value,
) : Hyperlink(url, text, order, referrer, args, href, priority) {
    /**
     * Each link starts with its own handlers, none added yet. Assign one shared instance to
     * several links to give them common handlers.
     */
    open var eventHandlers: PageEventHandlers = DefaultPageEventHandlers()
}
