/*
 * Holds mutable load settings, nesting another loader for outgoing links.
 */
package ai.torrovo.scent.agents

/**
 * Every property is a nullable var defaulting to null, so an empty instance can be filled in
 * later.
 */
data class LoadProperties(
    var seedPath: String? = null,
    var seeds: List<String>? = null,
    var urlNormalizer: String? = null,
    var loadArgs: String? = null,
    var xsqlPaths: List<String>? = null,
    var xsqls: List<String>? = null,
    var eventHandlers: EventHandlerProperties? = null,

    var export: ExportProperties? = null,
    var outgoingLinkSelector: String? = null,
    var outgoingLinkPattern: String? = null,
    var outgoingLinkLoader: LoadProperties? = null
)
