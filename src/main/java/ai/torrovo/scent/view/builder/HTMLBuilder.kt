/*
 * Reads an HTML template resource once, then on each build parses it anew and fills style and
 * script elements of class template with text from the resource named in their resource attribute.
 */
package ai.torrovo.scent.view.builder

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.dom.FeaturedDocument

open class HTMLBuilder(
    private val htmlTemplateResource: String,
    private val baseURI: String = ""
) {
    private val htmlTemplate = ResourceLoader.readString(htmlTemplateResource)

    open fun build(): FeaturedDocument {
        val output = Documents.parse(htmlTemplate, baseURI)

        output.select("style.template").forEach { ele ->
            val content = ResourceLoader.readString(resolveSibling(ele.attr("resource")))
            ele.text(content)
        }

        output.select("script.template").forEach { ele ->
            val content = ResourceLoader.readString(resolveSibling(ele.attr("resource")))
            ele.text(content)
        }

        return output
    }

    /**
     * Swaps the template's last path segment: views/page.html with a.css gives views/a.css.
     */
    protected fun resolveSibling(resource: String) =
        (htmlTemplateResource.split("/").dropLast(1) + resource).joinToString("/")
}
