package ai.torrovo.pulsar.dom.model

/**
 * A link with its place on the rendered page.
 * */
data class GeoAnchor(
    var url: String = "",
    var text: String = "",
    var path: String = "",
    var left: Int = 0,
    var top: Int = 0,
    var width: Int = 0,
    var height: Int = 0
)
