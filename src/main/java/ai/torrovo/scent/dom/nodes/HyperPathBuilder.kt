/*
 * Derives a CSS-style selector and summary statistics for a group of DOM nodes. build combines
 * three parts: the lazily computed best path, the most frequent node path with its share, and the
 * most frequent cleaned text shortened to 20 characters. The best path is up to three ancestor
 * selectors shared by every node, followed by a selector for the first node's own element.
 * Ancestor selectors are gathered per node, kept only when every node has them, ordered by summed
 * depth and merged into compound class selectors. The getExpression overloads all end in the
 * Collection<Int> variant, and the path properties give it ever larger feature sets.
 */
package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.features.FeatureRegistry
import ai.torrovo.pulsar.dom.features.defined.A
import ai.torrovo.pulsar.dom.features.defined.IMG
import ai.torrovo.pulsar.dom.features.defined.LEFT
import ai.torrovo.pulsar.dom.features.defined.TN
import ai.torrovo.pulsar.dom.features.defined.WIDTH
import ai.torrovo.pulsar.dom.nodes.forEachAncestor
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.nodes.node.ext.depth
import ai.torrovo.scent.dom.nodes.node.ext.path

import org.apache.commons.lang3.StringUtils
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

class HyperPathBuilder(val nodes: List<Node>) {
    /**
     * Read when path9 or the no-argument getExpression is first used; since path9 is lazy,
     * changing this afterwards does not alter it.
     */
    var enabledFeatures: Collection<Int> = FeatureRegistry.primaryFeatureNamesToKeys.values

    val bestPath by lazy { calculateBestPath() }

    val path1 by lazy { getExpression(intArrayOf(LEFT)) }
    val path2 by lazy { getExpression(intArrayOf(LEFT, WIDTH)) }
    val path3 by lazy { getExpression(intArrayOf(LEFT, WIDTH, TN)) }
    val path4 by lazy { getExpression(intArrayOf(LEFT, WIDTH, TN, IMG)) }
    val path5 by lazy { getExpression(intArrayOf(LEFT, WIDTH, TN, IMG, A)) }
    val path9 by lazy { getExpression(enabledFeatures) }

    /**
     * Recomputed on each access because it is a getter, so mostEntry and confidence each fold over
     * all nodes again.
     */
    private val frequency get() =
        nodes.fold(Frequency<NodePath>()) { acc, node -> acc.also { it.add(node.path) } }

    private val mostEntry get() = frequency.mostEntry

    private val confidence get() = frequency.getModePercentage()

    private val valueFrequency get() =
        nodes.fold(Frequency<String>()) { acc, node -> acc.also { it.add(node.cleanText) } }

    private val valueMostEntry get() = valueFrequency.mostEntry

    private val valueConfidence get() = valueFrequency.getModePercentage()

    /**
     * Text longer than 20 characters is cut to 20 with .. in the middle; shorter text is returned
     * unchanged.
     */
    private val value get() = StringUtils.abbreviateMiddle(valueMostEntry.element, "..", 20)

    fun build(): HyperPath {
        return HyperPath(bestPath, mostEntry.element.component, confidence, null, value, valueConfidence)
    }

    private fun calculateBestPath(): String {
        // Throws NoSuchElementException when nodes is empty; only the first node decides the
        // trailing atom selector.
        val sampleElement = nodes.first().bestElement
        return calculateBestRestrictPath() + " " + bestAtomSelector(sampleElement)
    }

    private fun calculateBestRestrictPath(): String {
        val selectors = mutableMapOf<String, MutableList<Element>>()
        val clazzGroups = mutableMapOf<String, MutableList<String>>()
        // Nodes whose best element has no parent are skipped, so when any parent is missing no
        // selector list can reach nodes.size below.
        nodes.mapNotNull { it.bestElement.parent() }
            .forEach { ele ->
                val nodeSelectors = mutableMapOf<String, MutableList<Element>>()
                forEachAncestor(ele) { collectAtomSelectors(it, nodeSelectors, clazzGroups) }
                // Each node adds only one element per selector, so a list reaches nodes.size only
                // when every node has that selector.
                nodeSelectors.forEach { (s, l) -> selectors.getOrPut(s) { mutableListOf() }.add(l.first()) }
            }

        // A selector's depth is the sum of its elements' depth values, and ascending order puts
        // the shallowest first.
        var uniqueAtomSelectors = selectors.entries.filter { it.value.size == nodes.size }
            .map { (selector, atoms) -> AtomSelector(selector, atoms.sumOf { it.depth }).also { it.tagName = atoms.first().tagName() } }
            .sortedBy { it.depth }
            .toList()

        /**
         * Drop all [AtomSelector]s shallower than the last id selector
         * */
        val lastId = uniqueAtomSelectors.lastOrNull { it.isId() }?.also { id ->
            uniqueAtomSelectors = uniqueAtomSelectors.dropWhile { it.depth < id.depth }
        }

        val uniqueClasses = uniqueAtomSelectors.mapNotNull { if (it.isClass()) it.selector else null }
        // Groups are narrowed to classes shared by all nodes; all classes of one element map to
        // the same list, so one removeAll updates each of their keys.
        clazzGroups.values.forEach { l -> l.removeAll { ".$it" !in uniqueClasses } }

        // merge grouped classes into a compound selector and weight its depth by the group size
        uniqueAtomSelectors.filter { it.isClass() }.forEach { atomSelector ->
            clazzGroups[atomSelector.selector]?.also { clazzGroup ->
                atomSelector.selector = clazzGroup.joinToString(".", ".")
                // Example: a shared .b in group [a, b] becomes .a.b, and depth 7 becomes 14; the
                // list is not sorted again afterwards.
                atomSelector.depth *= clazzGroup.size
            }
        }

        // Merged classes give identical selectors, so distinctBy keeps the first; only the last
        // three, deepest by the earlier sort, are joined.
        return uniqueAtomSelectors
            .distinctBy { it.selector }.takeLast(3)
            .joinToString(" ") {
                val tn = it.tagName
                // Prefixes the first element's tag, so div with .item gives div.item.
                if (!tn.isNullOrBlank() && !it.isTagName()) tn + it.selector else it.selector
            }
    }

    private fun bestAtomSelector(ele: Element): String {
        val tagName = ele.tagName()
        return if (ele.id().isNotBlank()) {
            "#" + ele.id()
        } else if (ele.classNames().isNotEmpty()) {
            // Example: a ul with classes nav and main gives ul.nav.main, while an id wins over
            // classes and gives #id.
            ele.classNames().joinToString(".", "$tagName.")
        } else {
            tagName
        }
    }

    private fun collectAtomSelectors(
        ele: Element,
        selectors: MutableMap<String, MutableList<Element>>,
        clazzGroups: MutableMap<String, MutableList<String>>
    ) {
        when {
            // An id takes precedence, so an element with an id adds no class selectors.
            ele.id().isNotBlank() -> {
                val id = "#" + ele.id()
                selectors.getOrPut(id) { mutableListOf() }.add(ele)
            }
            ele.classNames().isNotEmpty() -> {
                val classNames = ele.classNames().sorted().toMutableList()

                classNames.forEach { c ->
                    val clazz = ".$c"
                    selectors.getOrPut(clazz) { mutableListOf() }.add(ele)
                    // Only multi-class elements form groups, and a later element with the same
                    // class replaces the earlier group.
                    if (classNames.size > 1) clazzGroups[clazz] = classNames
                }
            }
        }
    }

    /**
     * Falls back to enabledFeatures.
     */
    fun getExpression(keepRange: Boolean = false): String {
        return getExpression(enabledFeatures, keepRange)
    }

    /**
     * Converts the array to a list so that every overload ends in the Collection<Int> variant.
     */
    fun getExpression(featureKeys: IntArray, keepRange: Boolean = false): String {
        return getExpression(featureKeys.toList(), keepRange)
    }

    fun getExpression(featureKeys: Collection<Int>, keepRange: Boolean = false): String {
        val sb = StringBuilder()

        // Start the expression with the universal selector
        sb.append('*')

        // Append the expression header
        sb.append(':').append("expr").append('(')

        val features = nodes.map { it.extension.features }
        val separator = " && "
        sb.setLength(sb.length - separator.length)
        sb.append(")")
        TODO("Not implemented")
    }
}
