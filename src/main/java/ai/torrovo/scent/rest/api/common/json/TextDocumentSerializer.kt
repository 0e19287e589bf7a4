/*
 * Turns a BoiTextDocument into a map with auto_-prefixed keys and writes it as JSON through one
 * shared mapper. Both toJson overloads go through toMap, so the key names and the HTML option are
 * defined in one place.
 */
package ai.torrovo.scent.rest.api.common.json

import ai.torrovo.pulsar.boilerpipe.document.BoiTextDocument
import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper

object TextDocumentSerializer {
    fun toJson(document: BoiTextDocument, withHtml: Boolean): String = mapper.writeValueAsString(toMap(document, withHtml))

    fun toJson(documents: List<BoiTextDocument>, withHtml: Boolean): String =
        mapper.writeValueAsString(documents.map { toMap(it, withHtml) })

    fun toMap(document: BoiTextDocument, withHtml: Boolean) = mutableMapOf<String, Any?>(
        "auto_article_title" to document.contentTitle,
        "auto_page_title" to document.pageTitle,
        "auto_publish_time" to document.publishTime,
        "auto_modified_time" to document.modifiedTime,
        "auto_text_content" to document.textContent,
        "auto_page_category" to document.pageCategory,
    ).also {
        // The HTML body is the only optional entry. When withHtml is false, the key is left out
        // entirely rather than set to null.
        if (withHtml) {
            it["auto_html_content"] = document.htmlContent
        }
    }

    private val mapper = prettyPulsarObjectMapper()
}
