package ai.torrovo.pulsar.skeleton.common.message

import ai.torrovo.pulsar.persist.WebPage

/**
 * One line on the load of a page: `<prefix> <id>. <status> | <size> bytes | fetched <time> | <url> [<load args>]`.
 */
class PageLoadStatusFormatter(
    private val page: WebPage,
    private val prefix: String = "",
    private val withOptions: Boolean = false
) {
    override fun toString(): String {
        val args = if (withOptions && page.args.isNotBlank()) " ${page.args}" else ""
        return "$prefix ${page.id}. ${page.protocolStatus} | ${page.contentLength} bytes | fetched ${page.fetchTime} | ${page.url}$args".trim()
    }
}
