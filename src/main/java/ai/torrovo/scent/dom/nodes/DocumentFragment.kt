package ai.torrovo.scent.dom.nodes

/**
 * The same thing as the core's document fragment, under the name some callers use.
 * */
typealias DocumentFragment = ai.torrovo.pulsar.dom.DocumentFragment

typealias DocumentFragments = ai.torrovo.pulsar.dom.DocumentFragments
