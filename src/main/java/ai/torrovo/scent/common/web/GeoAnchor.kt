package ai.torrovo.scent.common.web

/**
 * A link with its place on the page: the core's type, under the name scent's callers use.
 * */
typealias GeoAnchor = ai.torrovo.pulsar.dom.model.GeoAnchor
