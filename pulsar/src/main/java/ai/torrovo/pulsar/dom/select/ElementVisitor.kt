package ai.torrovo.pulsar.dom.select

import org.jsoup.nodes.Element

/**
 * Visits elements in document order until [stop] is called.
 * */
abstract class ElementVisitor {
    private var stopped = false

    abstract fun head(ele: Element, depth: Int)

    open fun tail(ele: Element, depth: Int) {}

    fun stop() {
        stopped = true
    }

    fun isStopped() = stopped
}
