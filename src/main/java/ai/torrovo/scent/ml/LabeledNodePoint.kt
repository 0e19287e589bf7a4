/*
 * Pairs a NodePoint with an integer label, passing node, point and clone through unchanged.
 */
package ai.torrovo.scent.ml

import org.jsoup.nodes.Node

open class LabeledNodePoint(node: Node, point: DoubleArray, val label: Int, clone: Boolean = false): NodePoint(node, point, clone)
