/*
 * Appends to the given jsoup element an h6 heading with the name, then a ul with one li per value;
 * a null value becomes the text "null".
 */
package ai.torrovo.scent.rest.api.controller

import org.jsoup.nodes.Element

class SystemStatusControllerBuildTextualGaugesLambda(private val div: Element) : (String, List<Any?>) -> Unit {
    override fun invoke(name: String, values: List<Any?>) {
        div.appendElement("h6").text(name)
        val ul = div.appendElement("ul")
        values.forEach {
            ul.appendElement("li").text(it.toString())
        }
    }
}
