package ai.torrovo.scent.dom.nodes

/**
 * One step of a css path: an id (`#a`), a class (`.b`) or a tag name, with a depth to order steps by.
 * */
class AtomSelector(var selector: String, var depth: Int) {
    var tagName: String? = null

    fun isId() = selector.startsWith("#")

    fun isClass() = selector.startsWith(".")

    fun isTagName() = !isId() && !isClass()

    override fun toString() = selector
}
