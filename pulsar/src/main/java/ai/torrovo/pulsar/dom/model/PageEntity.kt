package ai.torrovo.pulsar.dom.model

/**
 * The attributes extracted from a page, in the order they were added; a name may repeat.
 * */
class PageEntity {
    var baseURI: String = ""
    var title: String = ""
    var location: String = ""

    val attributes: MutableList<PageAttribute> = mutableListOf()

    fun add(attribute: PageAttribute) {
        attributes.add(attribute)
    }

    fun put(name: String, value: Any?, group: String) = add(PageAttribute(name, value, group = group))

    fun put(name: String, value: Any?, category: FragmentCategory) = add(PageAttribute(name, value, label = category.label))

    fun put(name: String, value: Any?, richText: String, category: FragmentCategory) =
        add(PageAttribute(name, value, richText, category.label))

    /** The value of the first attribute of the name, as text */
    fun firstValue(name: String): String? = attributes.firstOrNull { it.name == name }?.value?.toString()

    override fun toString() = attributes.joinToString("\n")
}
