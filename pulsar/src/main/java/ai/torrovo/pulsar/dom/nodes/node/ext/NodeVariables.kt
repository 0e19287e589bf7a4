package ai.torrovo.pulsar.dom.nodes.node.ext

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

fun Node.removeVariable(name: String): Any? = extension.variables.remove(name)

/**
 * Sets an attribute and returns its value.
 * */
fun Node.rAttr(name: String, value: String): String {
    attr(name, value)
    return value
}

fun Element.anyAttr(name: String, value: Any?): Element = attr(name, value.toString())

fun Element.addClasses(vararg classNames: String): Element {
    classNames.forEach { addClass(it) }
    return this
}

/*
 * Tuples: named lists of values kept in the node's variables.
 * */

@Suppress("UNCHECKED_CAST")
fun Node.addTupleItem(name: String, item: Any) {
    (extension.variables.getOrPut(name) { mutableListOf<Any>() } as MutableList<Any>).add(item)
}

@Suppress("UNCHECKED_CAST")
fun Node.getTuple(name: String): List<Any> = extension.variables[name] as? List<Any> ?: listOf()

fun Node.hasTuple(name: String): Boolean = extension.variables[name] is List<*>

/*
 * Labels: the labels given by a user are kept in the attribute "labels", so they are saved with the
 * page; the labels an ML model gives are kept in the node's variables.
 * */

private const val ATTR_LABELS = "labels"

private const val ML_LABELS = "mlLabels"

val Node.labels: Set<String> get() = attr(ATTR_LABELS).split(' ').filterTo(LinkedHashSet()) { it.isNotBlank() }

fun Node.addLabel(label: String) {
    attr(ATTR_LABELS, (labels + label.trim()).joinToString(" "))
}

fun Node.hasLabel(label: String): Boolean = label in labels

@Suppress("UNCHECKED_CAST")
val Node.mlLabels: Set<String> get() = extension.variables[ML_LABELS] as? Set<String> ?: setOf()

@Suppress("UNCHECKED_CAST")
fun Node.addMlLabel(label: String) {
    (extension.variables.getOrPut(ML_LABELS) { LinkedHashSet<String>() } as MutableSet<String>).add(label)
}
