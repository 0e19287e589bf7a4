package ai.torrovo.pulsar.dom.nodes

import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import org.jsoup.nodes.Node

/**
 * Orders nodes by document, then by sequence; equal only for the same node once the features are
 * calculated.
 * */
val nodeComparator: Comparator<Node> = compareBy<Node> { it.baseUri() }.thenBy { it.sequence }

/**
 * Orders nodes by position on the page: top, then left, then document and sequence.
 * */
val nodePositionComparator: Comparator<Node> = compareBy<Node> { it.top }.thenBy { it.left }.then(nodeComparator)
