package ai.torrovo.pulsar.dom.nodes.node.ext

import org.jsoup.nodes.Node

/*
 * The function forms of node flags, kept in their own file: on the JVM they share the names of the
 * flags' getters.
 * */

fun isImage(node: Node) = node.isImage

fun isAnchor(node: Node) = node.isAnchor

fun isNumeric(node: Node) = node.isNumeric

fun isMoneyLike(node: Node) = node.isMoneyLike
