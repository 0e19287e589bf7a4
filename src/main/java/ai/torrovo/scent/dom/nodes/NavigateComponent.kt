package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.ScoreVector
import ai.torrovo.pulsar.dom.nodes.node.ext.numAnchors
import ai.torrovo.scent.dom.nodes.node.ext.focusedAreaSim
import ai.torrovo.scent.dom.nodes.node.ext.nthScreen
import org.jsoup.nodes.Element

/**
 * A part of a page holding navigation links. Components are equal when their elements are.
 * [memo] tells how the component was found.
 * */
class NavigateComponent(val element: Element, val memo: String = "") {
    /** Set by [analyze] */
    var score: ScoreVector = ScoreVector.ZERO
        private set

    /**
     * Scores the component, each factor bucketed so small differences do not change the ranking:
     * the closer to the focused view, the earlier the screen and the more links (capped), the higher.
     * */
    fun analyze() {
        val a = (element.focusedAreaSim * 100).toInt() / 10 * 10
        val b = -element.nthScreen
        val c = minOf(element.numAnchors, 100) / 10 * 10
        score = ScoreVector("3", a, b, c)
    }

    override fun equals(other: Any?) = other is NavigateComponent && element === other.element

    override fun hashCode() = System.identityHashCode(element)

    override fun toString() = "$memo $score"
}
