package ai.torrovo.scent.dom.nodes

/**
 * The css path of a node. A text node's path ends with ` > n:eq(i)`, i its index among the child
 * nodes of its element. A node in a component has a path relative to the component (it starts
 * with `:root`) and the [componentPath] of the component.
 * */
data class NodePath(val path: String, val componentPath: NodePath? = null) {
    /** The path of the element, the text node part left out */
    val elementPath: String get() = path.substringBefore(TEXT_NODE_STEP)

    /** The index of a text node among the child nodes of its element, -1 for an element */
    val textNodeIndex: Int get() = path.substringAfter(TEXT_NODE_STEP, "").substringBefore(')').toIntOrNull() ?: -1

    /** The path of the component, if any */
    val component: String? get() = componentPath?.path

    /** The last two steps of the element path, without positions: the same for the nodes of a list */
    val selector2: String get() = lastSteps(2)

    /** The last three steps of the element path, without positions */
    val selector3: String get() = lastSteps(3)

    private fun lastSteps(n: Int): String {
        return elementPath.split(" > ").takeLast(n).joinToString(" > ") { it.replace(NTH_CHILD, "") }
    }

    override fun toString() = if (componentPath == null) path else "${componentPath.path} $path"

    companion object {
        const val TEXT_NODE_STEP = " > n:eq("
        private val NTH_CHILD = Regex(":nth-child\\(\\d+\\)")
    }
}
