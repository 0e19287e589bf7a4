package ai.torrovo.scent.dom.nodes.data

/**
 * The same thing as the core's block label, under the name some callers use.
 * */
typealias BlockLabel = ai.torrovo.pulsar.dom.data.BlockLabel
