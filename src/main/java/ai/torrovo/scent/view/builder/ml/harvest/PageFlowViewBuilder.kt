/*
 * Builds an HTML report from a PageTableGroup by filling in a template loaded from the classpath.
 * The report has a dashboard header with counts and links, the view of the first table, one block
 * per page listing that page's components and their grouped fields, and finally a definition list
 * of the first table's scores. build drives the flow: formatPageTables groups the rows of every
 * table by page id, then calls buildPageHeadView once per page and buildPageBodyView once per
 * distinct component, and buildPageBodyView calls buildComponentView. Everything is appended to
 * one document, so call order decides output order.
 */
package ai.torrovo.scent.view.builder.ml.harvest

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.alwaysFalse
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.forEachMatching
import ai.torrovo.pulsar.dom.nodes.node.ext.addClasses
import ai.torrovo.pulsar.dom.nodes.node.ext.anyAttr
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchor
import ai.torrovo.pulsar.dom.nodes.node.ext.isImage
import ai.torrovo.pulsar.dom.nodes.node.ext.isNumericLike
import ai.torrovo.pulsar.dom.nodes.node.ext.location
import ai.torrovo.pulsar.dom.nodes.node.ext.name
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.slimHtml
import ai.torrovo.scent.dom.nodes.node.ext.isGrouped
import ai.torrovo.scent.dom.nodes.node.ext.pid
import ai.torrovo.scent.dom.nodes.node.ext.prediction
import ai.torrovo.scent.dom.nodes.node.ext.isLayout
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.entities.data

import org.apache.commons.lang3.StringUtils
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.safety.Safelist
import org.jsoup.select.NodeTraversor
import org.jsoup.select.NodeVisitor

/**
 * The page flow view
 * */
class PageFlowViewBuilder(val tableGroup: PageTableGroup, devMode: Boolean = false) : TableViewBuilder(devMode) {
    companion object {
        private const val resource = "wwwroot/template/page.flow.view.template.html"
        /**
         * Read once, when the companion is first used, by joining the resource lines with
         * newlines; every build parses this same string.
         */
        private val template = ResourceLoader.readAllLines(resource).joinToString("\n") { it }
    }

    fun build(): FeaturedDocument {
        // Each call parses a fresh document. The template must contain #content, .search-box
        // .input input, .control .message, .control .table-view and .pages, or the !! lookups
        // throw NullPointerException.
        val doc = Documents.parse(template, "")
        val contentView = doc.body.getElementById("content")!!
        // With no tables, an OpenMapTable(0) is used, so the message and the score dump below
        // still read from a table.
        val table = tableGroup.tables.firstOrNull() ?: OpenMapTable(0)
        val message = String.format("Analyzed %d pages, find %d fields, %d fields are creditable",
                table.data.documentSize, table.data.numClusters, table.data.ff)

        // input search query for the view dash board
        doc.body.selectFirst(".search-box .input input")!!.attr("value", tableGroup.portalUrl.spec)
        doc.body.selectFirst(".control .message")!!.text(message)
        doc.body.selectFirst(".control .table-view")!!.anyAttr("href", tableGroup.tableViewPath)

        // add page list to the view
        val pageListView = doc.body.selectFirst(".pages")!!

        // generate the table view for this page
        val tableView = buildPageTable(table)
        pageListView.append(tableView)

        // Receives every table in the group, not only the first one rendered above.
        formatPageTables(tableGroup.tables, pageListView)

        // dump table data
        val kv = contentView.appendElement("dl")
        with(table.data) {
            val props = listOf(
                    "score" to score, "microP" to microP, "microR" to microR, "microF1" to microF1,
                    "ff" to ff, "ffr" to ffr)
            // Each value is interpolated into raw HTML as its toString, for example
            // "<dt>score</dt><dd>0.8</dd>".
            props.forEach { (name, value) -> kv.append("<dt>$name</dt><dd>$value</dd>") }
        }

        contentView.appendElement("br")

        return doc
    }

    private fun formatPageTables(tables: List<OpenMapTable>, pageListView: Element) {
        // Rows from all tables that share a pid merge into one page, and pages keep the order in
        // which their pid first appears.
        val pageMap = tables.flatMap { it.rows }.groupBy { it.data.pid }
        // The owner document comes from the first row's component; if that is null the whole page
        // is skipped, even when later rows have components.
        pageMap.forEach { (pid, rows) ->
            val body = rows.first().data.component?.ownerDocument() ?: return@forEach
            // attach the page data as meta info
            val pageListItem = pageListView.appendElement("div").addClass("page")
            val pageView = pageListItem.anyAttr("pid", pid)
            val dataView = pageView.appendElement("input").addClass("data").attr("type", "hidden")
            // The hidden input carries the page location in its loc attribute.
            dataView.anyAttr("loc", body.location)
            buildPageHeadView(body, pageView)

            // split the page, every body in a separate div
            val pageBodyView = pageView.appendElement("div").addClass("page-body")

            // the fist extended element
            val componentListView = pageBodyView.appendElement("div").addClass("components")

            // find the main body - the most cluster rated is the main body
            val processed = mutableSetOf<Int>()
            // Counts the components actually rendered: index 0 stays visible, and index 1 also
            // triggers the extend link.
            var count = 0
            // Components whose owning table scores highest come first; rows with a null score sort
            // last, because compareValues ranks null lowest.
            rows.sortedByDescending { it.data.ownerTable?.data?.score }.forEach { row ->
                val componentElement = row.data.component ?: return@forEach
                // Skips a component that was already recorded as a layout node inside a component
                // rendered earlier.
                if (componentElement.sequence in processed) {
                    return@forEach
                }
                buildPageBodyView(count++, componentElement, componentListView)

                // do not assess same ext coord twice
                val layoutCoords = mutableListOf<Node>()
                // The traversal visits componentElement itself and all of its descendants, so a
                // layout component records its own sequence too.
                NodeTraversor.traverse(object : NodeVisitor {
                    override fun head(node: Node, depth: Int) {
                        if (node.isLayout) {
                            layoutCoords.add(node)
                        }
                    }

                    override fun tail(node: Node, depth: Int) {
                    }
                }, componentElement)
                // Recorded only after rendering, so a component is never blocked by its own layout
                // nodes.
                processed.addAll(layoutCoords.map { it.sequence })
            }

            // With count 3, the extend link sits before the second component and this collapse
            // link follows the third; with count 1, neither link appears.
            if (count > 1) {
                val toolBarView = componentListView.appendElement("div").addClass("actions")
                toolBarView.appendElement("a").addClasses("collapse", "hidden").anyAttr("pid", pid).text(".. collapse")
            }
        }
    }

    private fun buildPageBodyView(i: Int, component: Element, componentListView: Element) {
        val pid = component.pid

        // Placed just before the second component view, so it separates the visible first
        // component from the hidden rest.
        if (i == 1) {
            val toolBarView = componentListView.appendElement("div").addClass("actions")
            toolBarView.appendElement("a").addClass("extend").anyAttr("pid", pid).text("extend ..")
        }

        val componentView = componentListView.appendElement("div").addClass("component")

        if (i > 0) {
            componentView.addClass("hidden")
        }

        // Stored as hidden text, for example "name:div".
        val metadata = "name:" + component.name
        componentView.appendElement("div").addClass("data").addClass("hidden").text(metadata)

        buildComponentView(component, componentView)
    }

    private fun buildPageHeadView(document: Document, pageView: Element) {
        val headView = pageView.appendElement("div").addClass("page-head")
        // abbreviate keeps at most 50 characters, ellipsis included.
        val pageTitle = StringUtils.abbreviate(document.title(), 50)
        headView.appendElement("div").addClass("page-title")
                .appendElement("h3").addClass("original-link")
                .appendElement("a").attr("href", document.location).attr("target", "_blank").text(pageTitle)
        val actions = headView.appendElement("div").addClass("actions")
        actions.appendElement("cite").text(StringUtils.abbreviate(document.location, 40)).attr("href", document.location)
        val hasMainImage = alwaysFalse()
        if (hasMainImage) {
            actions.appendElement("a").text("Image")
        }
    }

    private fun buildComponentView(component: Element, componentView: Element) {
        val fieldsView = componentView.appendElement("div").addClass("fields")
        // Only nodes for which isGrouped holds become field cells, each tagged with its prediction
        // as fid.
        component.forEachMatching({ it.isGrouped }) { node ->
            val field = fieldsView.appendElement("div").addClass("f")
            val fieldView = field.anyAttr("fid", node.prediction)
            when {
                // Anchor and image markup passes through Jsoup.clean with the relaxed Safelist
                // before it is inserted.
                node.isAnchor -> fieldView.html(Jsoup.clean(node.slimHtml, Safelist.relaxed()))
                node.isImage -> fieldView.html(Jsoup.clean(node.slimHtml, Safelist.relaxed())).removeAttr("title")
                // Numeric-like text is wrapped in em; any other node falls through to text, which
                // Jsoup escapes.
                node.isNumericLike -> fieldView.html("<em>" + node.cleanText + "</em>")
                else -> fieldView.text(node.cleanText)
            }
        }
    }

}
