package ai.torrovo.scent.dom.web

import ai.torrovo.scent.common.web.GeoAnchor

/**
 * The stored part of a category tree node: its anchor, the anchors of its subcategories, the url of
 * its parent and a symbol ("T" top level, "N" new, "D" not listed by its parent).
 * */
class PlainWebNode(
    var anchor: GeoAnchor = GeoAnchor(),
    var childAnchors: MutableCollection<GeoAnchor> = mutableListOf(),
    var parentUrl: String? = null,
    var symbol: String = ""
)
