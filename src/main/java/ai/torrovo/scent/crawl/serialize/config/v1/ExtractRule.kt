package ai.torrovo.scent.crawl.serialize.config.v1

/**
 * One SQL extraction: pages whose url matches [urlPattern] are run through [sqlTemplate] (inline SQL, or a resource
 * name ending in ".sql"), and the records go to [collection]. A rule with [parentId] 0 is a root.
 */
data class ExtractRule(
    var id: Int = 0,
    var parentId: Int = 0,
    var name: String = "",
    var collection: String = "",
    var urlPattern: String = ".+",
    var sqlTemplate: String = "",
    var transpose: Boolean = false,
    var minContentSize: Int = 0,
    var minNumNonBlankFields: Int = 1,
)
