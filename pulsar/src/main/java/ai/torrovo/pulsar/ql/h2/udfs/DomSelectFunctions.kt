package ai.torrovo.pulsar.ql.h2.udfs

import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.nodes.node.ext.getFeature
import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.ql.common.types.ValueDom
import ai.torrovo.pulsar.ql.context.SQLContexts
import org.h2.jdbc.JdbcConnection
import org.h2.tools.SimpleResultSet
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types

/**
 * Table functions: load pages and give one row per selected element or loaded page. When H2 only asks for the
 * columns (before running the statement), nothing is loaded.
 */
@UDFGroup(namespace = "DOM")
object DomSelectFunctions {
    /**
     * One DOM row per element the css query selects in the page, from the offset-th (1-based), at most limit rows.
     */
    @JvmStatic
    @JvmOverloads
    @UDFunction(hasShortcut = true, description = "Load a page and select elements, one DOM row per element")
    fun loadAndSelect(
        @H2Context conn: Connection, configuredUrl: String, cssQuery: String, offset: Int = 1, limit: Int = Int.MAX_VALUE
    ): ResultSet {
        val rs = newDomResultSet()
        if (isColumnRetrieval(conn)) return rs

        val session = SQLContexts.getSession(conn)
        val document = session.parse(session.load(configuredUrl))
        document.select(cssQuery).asSequence().drop(maxOf(offset, 1) - 1).take(limit).forEach { rs.addRow(ValueDom.get(it)) }
        return rs
    }

    /**
     * One row per element the css query selects: its tag name, css path and each feature.
     */
    @JvmStatic
    @JvmOverloads
    @UDFunction(hasShortcut = true, description = "Load a page and list the features of the elements the css query selects")
    fun loadAndGetFeatures(
        @H2Context conn: Connection, configuredUrl: String, cssQuery: String = "body *", offset: Int = 1, limit: Int = 100
    ): ResultSet {
        val featureNames = FeatureRegistry.featureNames
        val featureKeys = FeatureRegistry.featureKeys
        val rs = ResultSets.newSimpleResultSet("NAME", "PATH")
        featureNames.forEach { rs.addColumn(it.uppercase(), Types.DOUBLE, 10, 2) }
        if (isColumnRetrieval(conn)) return rs

        val session = SQLContexts.getSession(conn)
        val document = session.parse(session.load(configuredUrl))
        document.select(cssQuery).asSequence().drop(maxOf(offset, 1) - 1).take(limit).forEach { ele ->
            rs.addRow(ele.tagName(), ele.cssSelector(), *featureKeys.map { ele.getFeature(it) }.toTypedArray())
        }
        return rs
    }

    /**
     * Loads the portal page, then the pages of the links the out link css query selects (the offset-th
     * to the (offset + limit - 1)-th); one DOM row per out page.
     */
    @JvmStatic
    @JvmOverloads
    @UDFunction(hasShortcut = true, description = "Load the out pages of a portal page, one DOM row per page")
    fun loadOutPages(
        @H2Context conn: Connection, configuredPortal: String, outLinkCss: String = "a[href]", offset: Int = 1, limit: Int = 20
    ): ResultSet {
        val rs = newDomResultSet()
        if (isColumnRetrieval(conn)) return rs

        val session = SQLContexts.getSession(conn)
        val portal = session.parse(session.load(configuredPortal))
        val links = portal.select(outLinkCss).map { it.absUrl("href") }.filter { it.isNotBlank() }.distinct()
            .drop(maxOf(offset, 1) - 1).take(limit)
        links.map { session.load(it) }.filter { it.content != null }.forEach { rs.addRow(ValueDom.get(session.parse(it))) }
        return rs
    }

    private fun newDomResultSet(): SimpleResultSet {
        val rs = SimpleResultSet()
        rs.autoClose = false
        rs.addColumn("DOM", Types.JAVA_OBJECT, 0, 0)
        return rs
    }

    /**
     * H2 calls a table function once with this kind of connection to learn its columns.
     */
    fun isColumnRetrieval(conn: Connection): Boolean {
        return (conn as JdbcConnection).metaData.url.contains("jdbc:columnlist:connection")
    }
}
