package ai.torrovo.pulsar.ql.h2.udfs

import ai.torrovo.pulsar.dom.nodes.node.ext.numChars
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.select.selectFirstOrNull
import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.ql.common.types.ValueDom
import ai.torrovo.pulsar.ql.context.SQLContexts
import org.h2.value.Value
import org.h2.value.ValueArray
import org.h2.value.ValueString
import java.sql.Connection

/**
 * Load a page into a DOM value, and read texts, links, attributes and features of DOM values.
 * A selector that matches nothing gives an empty string.
 */
@UDFGroup(namespace = "DOM")
object DomFunctions {
    /**
     * Loads the page of the url (load arguments may follow it: 'https://a.b/c -i 1d') through the session of
     * the connection and parses it.
     */
    @JvmStatic
    @UDFunction(description = "Load the page of an url (with load options after it) and parse it into a DOM")
    fun load(@H2Context conn: Connection, configuredUrl: String): ValueDom {
        val session = SQLContexts.getSession(conn)
        return ValueDom.get(session.parse(session.load(configuredUrl)))
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The text of the first element the css query selects in the DOM")
    fun firstText(dom: ValueDom, cssQuery: String): String {
        return dom.element.selectFirstOrNull(cssQuery)?.text() ?: ""
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The absolute href of the first element the css query selects in the DOM")
    fun firstHref(dom: ValueDom, cssQuery: String): String {
        return dom.element.selectFirstOrNull(cssQuery)?.absUrl("href") ?: ""
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The value of an attribute of the DOM")
    fun attr(dom: ValueDom, attrName: String): String {
        return dom.element.attr(attrName)
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The base uri of the DOM's document")
    fun baseUri(dom: ValueDom): String {
        return dom.document.baseUri()
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The location of the DOM's document")
    fun uri(dom: ValueDom): String {
        return dom.document.location()
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The number of characters in the DOM (feature ch)")
    fun ch(dom: ValueDom): Int {
        return dom.element.numChars
    }

    @JvmStatic
    @UDFunction(deterministic = true, description = "The number of images in the DOM (feature img)")
    fun img(dom: ValueDom): Int {
        return dom.element.numImages
    }

    /**
     * The absolute src of every image under the elements the css query selects.
     */
    @JvmStatic
    @UDFunction(deterministic = true, description = "The absolute src of all images under the elements the css query selects")
    fun allImgs(dom: ValueDom, cssQuery: String): ValueArray {
        val srcs = dom.element.select(cssQuery).flatMap { it.select("img[src]") }
            .map { it.absUrl("src").ifEmpty { it.attr("src") } }.distinct()
        return ValueArray.get(srcs.map { ValueString.get(it) as Value }.toTypedArray())
    }
}
