/*
 * Declares a parse filter that turns a crawled page and its parsed document into a nullable SQL
 * result set.
 */
package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.skeleton.crawl.parse.ParseFilter
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import java.sql.ResultSet

interface SQLExtractor: ParseFilter {
    fun extract(page: WebPage, document: FeaturedDocument): ResultSet?
}
