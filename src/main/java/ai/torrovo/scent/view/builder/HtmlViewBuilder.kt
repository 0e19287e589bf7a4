/*
 * Builds a standalone HTML document for one page entity. It creates a document shell for the
 * entity's location, sets the page title and a heading, and adds a link to the location. It then
 * adds a two-column table with one row per attribute.
 */
package ai.torrovo.scent.view.builder

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.model.PageEntity

/**
 * An HTML view of a page entity: its title, location and a table of its attributes.
 * */
open class HtmlViewBuilder(
    val pageEntity: PageEntity,
    val conf: ImmutableConfig
) {
    /**
     * Open, so a subclass can override it to change the layout.
     */
    open fun buildDocument(): FeaturedDocument {
        val doc = FeaturedDocument.createShell(pageEntity.location)
        // A blank title such as "  " falls back to the location, so the page title and heading
        // show the same text.
        val title = pageEntity.title.ifBlank { pageEntity.location }
        doc.document.title(title)

        val body = doc.body
        body.appendElement("h2").text(title)
        body.appendElement("div").addClass("location")
            .appendElement("a").attr("href", pageEntity.location).attr("target", "_blank").text(pageEntity.location)

        val table = body.appendElement("table").addClass("attributes")
        val head = table.appendElement("thead").appendElement("tr")
        listOf("Name", "Value").forEach { head.appendElement("th").text(it) }
        val tbody = table.appendElement("tbody")
        pageEntity.attributes.forEach { attribute ->
            val row = tbody.appendElement("tr")
            // text() escapes markup, so names and values that contain tags show as literal text.
            row.appendElement("td").text(attribute.name)
            row.appendElement("td").text(attribute.value.toString())
        }

        return doc
    }
}
