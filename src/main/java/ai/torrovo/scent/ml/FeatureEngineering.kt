/*
 * Orders node points by the document position of their nodes, delegating to
 * nodePositionComparator.
 */
package ai.torrovo.scent.ml

import ai.torrovo.pulsar.dom.nodes.nodePositionComparator

val nodePointComparator = Comparator<NodePoint> { p1, p2 ->
    nodePositionComparator.compare(p1.node, p2.node)
}
