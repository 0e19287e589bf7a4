/*
 * Two X-SQL table functions in the NEWS namespace, each returning an H2 SimpleResultSet of
 * articles. Both build the result's columns first, and when H2 only asks for the columns they
 * return that empty set without loading any page. Otherwise they take the scent session bound to
 * the connection. loadAndExtract loads and parses one page and adds a single row that starts with
 * its DOM. harvestArticles splits options off the portal url and adds one row per harvested
 * article. articleRow maps a TextDocument onto the seven article columns in order.
 */
package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.common.extractor.TextDocument
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.ql.common.types.ValueDom
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.scent.ql.h2.H2SessionFactory
import org.h2.tools.SimpleResultSet
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types

/**
 * Article pages: extract the article of a page, or harvest the articles a portal page links to.
 */
@UDFGroup(namespace = "NEWS")
object NewsFunctions {
    /**
     * The order here must match the values in articleRow, position by position.
     */
    private val articleColumns = arrayOf("URL", "PAGE_TITLE", "CONTENT_TITLE", "PUBLISH_TIME", "MODIFIED_TIME", "CATEGORY", "TEXT_CONTENT")

    /**
     * One row: the page's DOM (column DOC) and its extracted article.
     */
    @JvmStatic
    @UDFunction(description = "Load an article page, one row with its DOM (DOC) and the extracted article")
    fun loadAndExtract(@H2Context conn: Connection, configuredUrl: String): ResultSet {
        val rs = newArticleResultSet(withDom = true)
        // A columns-only call gets the columns and no rows.
        if (H2SessionFactory.isColumnRetrieval(conn)) return rs

        val session = H2SessionFactory.getSession(conn)
        val page = session.load(configuredUrl)
        val document = session.parse(page)
        // The DOC value comes first, matching the optional DOC column added ahead of the article
        // columns.
        rs.addRow(ValueDom.get(document), *articleRow(session.harvestArticle(page)))
        return rs
    }

    /**
     * One row per article found from the portal page; load and harvest options may follow the url.
     */
    @JvmStatic
    @UDFunction(hasShortcut = true, description = "Harvest the articles a portal page links to, one row per article")
    fun harvestArticles(@H2Context conn: Connection, configuredPortalUrl: String): ResultSet {
        val rs = newArticleResultSet(withDom = false)
        if (H2SessionFactory.isColumnRetrieval(conn)) return rs

        val session = H2SessionFactory.getSession(conn)
        // The url part is harvested, and the split-off args are passed along as its options.
        val (url, args) = URLUtils.splitUrlArgs(configuredPortalUrl)
        session.harvestArticles(url, args).forEach { rs.addRow(*articleRow(it)) }
        return rs
    }

    private fun newArticleResultSet(withDom: Boolean): SimpleResultSet {
        val rs = ResultSets.newSimpleResultSet()
        if (withDom) {
            // The DOC column holds the DOM object itself; precision and scale do not apply, so
            // both are 0.
            rs.addColumn("DOC", Types.JAVA_OBJECT, 0, 0)
        }
        ResultSets.addColumns(rs, *articleColumns)
        return rs
    }

    /**
     * A missing publish or modified time stays null rather than becoming the text "null".
     */
    private fun articleRow(doc: TextDocument): Array<Any?> = arrayOf(
        doc.baseUrl, doc.pageTitle, doc.contentTitle, doc.publishTime?.toString(), doc.modifiedTime?.toString(),
        doc.pageCategory, doc.textContent
    )
}
