/*
 * Halves the width and height of BrowserSettings.SCREEN_VIEWPORT with integer division and ignores
 * the node, so a width of 1365 gives x = 682.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.browser.common.BrowserSettings
import ai.torrovo.pulsar.common.math.geometric.GeoIntPoint
import org.jsoup.nodes.Node

/**
 * The screen center
 * */
private object NodeExtScreenCenter: (Node)->GeoIntPoint {
    override fun invoke(it: Node): GeoIntPoint {
        return GeoIntPoint(
                BrowserSettings.SCREEN_VIEWPORT.width / 2,
                BrowserSettings.SCREEN_VIEWPORT.height / 2
        )
    }
}
