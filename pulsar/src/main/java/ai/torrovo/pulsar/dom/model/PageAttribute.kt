package ai.torrovo.pulsar.dom.model

/** The group of the attributes about the page itself (its link, domain, keywords, ...) */
const val METADATA = "Metadata"

/**
 * A named value extracted from a page, with the html it came from, the label of the extractor or
 * fragment, the css selector of the element and a group.
 * */
class PageAttribute(
    val name: String,
    val value: Any?,
    val html: String? = null,
    val label: String = "",
    val selector: String = "",
    val group: String = label
) {
    override fun toString() = "$name: $value"
}

/**
 * The kind of fragment an attribute was extracted from.
 * */
data class FragmentCategory(val label: String)
