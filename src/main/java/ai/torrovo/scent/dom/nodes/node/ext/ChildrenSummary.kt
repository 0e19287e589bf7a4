/*
 * calcChildrenSummary passes the visible element children of the node's bestElement to
 * CalculatorUtils.summary. It returns the MultivariateSummaryStatistics that summary builds, and
 * which values are recorded per child is decided there.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.isVisible
import ai.torrovo.scent.dom.CalculatorUtils
import org.apache.commons.math3.stat.descriptive.MultivariateSummaryStatistics
import org.jsoup.nodes.Node

/**
 * Summary statistics over the visible children of the best element
 * */
private object ChildrenSummary: (Node) -> MultivariateSummaryStatistics {
    override fun invoke(node: Node): MultivariateSummaryStatistics {
        // The filter builds a new list of only visible children, so hidden ones never reach
        // summary. children() yields elements only, leaving text nodes out.
        return CalculatorUtils.summary(node.bestElement.children().filter { it.isVisible })
    }
}

fun Node.calcChildrenSummary() = ChildrenSummary(this)
