/*
 * Fills an HTML template resource with a page table group. The template's title, search box,
 * flow-view link and summary message are set from the group. Then one block per table is appended
 * to the #tables element, or to the body if the template has none, in order of aligned top. Each
 * block has a numbered heading, a score line and the table rendered by one shared
 * TableViewBuilder. It also shows the table's X-SQL when that is not blank.
 */
package ai.torrovo.scent.view.builder.ml.harvest

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.entities.PageTableGroup
import ai.torrovo.scent.entities.data

/**
 * The table view of a page table group: one HTML table per page table, top to bottom as the regions lie in the
 * pages, each with its statistics and the X-SQL that selects it.
 * */
class PageTableViewBuilder(
    val tableGroup: PageTableGroup,
    private val htmlTemplateResource: String,
    private val devMode: Boolean = false
) {
    fun build(): FeaturedDocument {
        // Parsed with an empty base URI.
        val doc = Documents.parse(ResourceLoader.readString(htmlTemplateResource), "")
        val portal = tableGroup.portalUrl.spec
        val tables = tableGroup.tables.sortedBy { it.data.alignedTop }

        doc.document.title("Page tables - $portal")
        // The ?. calls skip any element the template lacks, so a partial template is filled
        // without error.
        doc.selectFirstOrNull(".control .title")?.text("Page tables - $portal")
        doc.selectFirstOrNull(".search-box .input input")?.attr("value", portal)
        doc.selectFirstOrNull(".control .flow-view")?.attr("href", tableGroup.flowViewPath.toString())
        // The page count is the largest documentSize among the tables, or 0 when there are no
        // tables.
        val numDocuments = tables.maxOfOrNull { it.data.documentSize } ?: 0
        // Each table counts two columns fewer than it has, and only the sum is floored at 0. For
        // example, tables of 5 and 4 columns give (5-2)+(4-2)=5 fields.
        doc.selectFirstOrNull(".control .message")?.text(String.format("Analyzed %d pages, found %d tables, %d fields",
            numDocuments, tables.size, tables.sumOf { it.numColumns - 2 }.coerceAtLeast(0)))

        val content = doc.selectFirstOrNull("#tables") ?: doc.body
        val tableViewBuilder = TableViewBuilder(devMode)
        tables.forEachIndexed { i, table ->
            val data = table.data
            // Ids t0, t1 and so on follow the sorted order, while the headings count from 1.
            val view = content.appendElement("div").addClass("table-group").attr("id", "t$i")
            view.appendElement("h3").text("#${i + 1} ${data.name} (${table.numRows} x ${table.numColumns})")
            // %.2f and %.4f need floating-point ffr and microF1, and %d needs integer cluster
            // counts, or String.format throws.
            view.appendElement("div").addClass("meta").text(String.format(
                "score: %s, clusters: %d/%d, fine fields: %d (%.2f), micro f1: %.4f, path: %s",
                data.score, data.numQualifiedClusters, data.numClusters, data.ff, data.ffr, data.microF1, data.hyperPath))
            view.append(tableViewBuilder.buildPageTable(table))
            if (data.xsql.isNotBlank()) {
                view.appendElement("pre").addClass("xsql").text(data.xsql)
            }
        }

        return doc
    }
}
