/*
 * Writes assorted crawl and extraction reports to named outputs by passing each report string and
 * a relative file name, or one caller-given Path, to the inherited write. Each method is a single
 * call with a fixed destination, so the file name picks where a report lands. The only formatting
 * done here is for WebPage reports, which are turned into load-status text with
 * PageLoadStatusFormatter first.
 */
package ai.torrovo.scent.common.message

import ai.torrovo.pulsar.common.MultiSinkWriter
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.message.PageLoadStatusFormatter

import java.nio.file.Path

class ScentMiscMessageWriter: MultiSinkWriter() {

    /**
     * The group becomes a directory segment, so group "books" writes to
     * generate/books/portal-derived-batches.txt.
     */
    fun reportFatLinks(group: String, report: String) {
        write(report, "generate/$group/portal-derived-batches.txt")
    }

    fun reportNoSecondaryPortalPage(report: String) {
        write(report, "generate/no-secondary-portal-links.txt")
    }

    fun reportGeneratedReviewLinks(url: String) {
        write(url, "generate/review-links.txt")
    }

    fun reportAllReviewLinks(url: String) {
        write(url, "all-review-links.txt")
    }

    /**
     * The ident is part of the file name, so each ident gets its own file, e.g. "a1" goes to
     * primary-review-links.a1.txt.
     */
    fun reportPrimaryReviewLink(url: String, ident: String) {
        write(url, "primary-review-links.$ident.txt")
    }

    fun reportDiscoveredCategories(node: String) {
        write(node, "discovered-categories.txt")
    }

    /**
     * This is the only report whose destination the caller chooses, through a Path instead of a
     * fixed name.
     */
    fun reportLoadedReviewIndexLinks(url: String, path: Path) {
        write(url, path)
    }

    fun reportLoadedItemLinks(url: String) {
        write(url, "loaded/item-links.txt")
    }

    fun reportAsins(asin: String) {
        write(asin, "loaded/asins.txt")
    }

    fun reportFetchedReviewLinks(url: String) {
        write(url, "fetch/review-links.txt")
    }

    fun reportHyperPaths(report: String) {
        write(report, "hyper-paths.txt")
    }

    fun reportLoadedIrrelevantPages(page: WebPage) {
        // The page's formatted load status is written, not its content.
        val report = PageLoadStatusFormatter(page).toString()
        write(report, "loaded-irrelevant-pages.txt")
    }

    fun reportTooSmallPages(page: WebPage) {
        val report = PageLoadStatusFormatter(page).toString()
        write(report, "too-small-pages.txt")
    }

    /**
     * The caller must already format the report as CSV; the list form goes to a separate text
     * file.
     */
    fun reportExtractCsvResult(report: String) {
        write(report, "extract-results.csv")
    }

    fun reportExtractListResult(report: String) {
        write(report, "extract-results.txt")
    }

    fun reportExtractedNullFields(report: String) {
        write(report, "extract-null-fields.txt")
    }

    fun reportPeriodicalHCStatus(report: String) {
        write(report, "periodical-hc-status.txt")
    }
}
