/*
 * Defines a scraper agent that wraps URL strings in prioritized hyperlinks and submits them;
 * implementers supply scrape, link submission and listenable-link creation.
 */
package ai.torrovo.scent.agents

import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.urls.Hyperlink
import ai.torrovo.pulsar.skeleton.crawl.common.url.ListenableHyperlink

interface Scraper: Agent {
    companion object {
        val DEFAULT_PRIORITY = Priority13.NORMAL.value
    }

    @Throws(Exception::class)
    fun scrape(url: String)

    /**
     * Submits nothing and returns null when no listenable link is created; otherwise hands it to
     * submit(link).
     */
    fun submit(url: String, priority: Int = DEFAULT_PRIORITY) = createListenableHyperlink(url, priority)?.let { submit(it) }

    fun submitAll(urls: Iterable<String>, priority: Int = DEFAULT_PRIORITY) {
        urls.forEach { submit(it, priority) }
    }

    fun submit(link: Hyperlink)

    fun submitAll(links: List<Hyperlink>) {
        links.forEach { submit(it) }
    }

    /**
     * The default returns the URL unchanged, never null.
     */
    fun normalize(url: String): String? {
        return url
    }

    fun createListenableHyperlink(url: String, priority: Int = DEFAULT_PRIORITY): ListenableHyperlink? {
        // The priority is set on the plain link before the abstract overload wraps it.
        val link = Hyperlink(url).also { it.priority = priority }
        return createListenableHyperlink(link)
    }

    fun createListenableHyperlink(link: Hyperlink): ListenableHyperlink?
}
