/*
 * Reads a node's primary counts from its feature vector through getFeature, so each is 0 until the
 * features are calculated, and the Int ones truncate the stored double. formatFeatures renders the
 * given keys, or the whole vector when no key is given.
 */
package ai.torrovo.pulsar.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.features.FeatureFormatter
import ai.torrovo.pulsar.dom.features.defined.*
import org.jsoup.nodes.Node

/*
 * The primary features of a node, see FeatureRegistry.
 * */

val Node.numChars: Int get() = getFeature(CH).toInt()

val Node.numTextNodes: Int get() = getFeature(TN).toInt()

val Node.numImages: Int get() = getFeature(IMG).toInt()

val Node.numAnchors: Int get() = getFeature(A).toInt()

val Node.numSiblings: Int get() = getFeature(SIB).toInt()

val Node.numChildren: Int get() = getFeature(C).toInt()

val Node.depth: Int get() = getFeature(DEP).toInt()

val Node.sequence: Int get() = getFeature(SEQ).toInt()

/**
 * A Double, as the registry gives this feature scale 4, while the counts above have scale 0.
 */
val Node.textNodeDensity: Double get() = getFeature(DNS)

fun Node.formatFeatures(vararg keys: Int): String {
    val k = if (keys.isEmpty()) (0 until extension.features.dimension).toList() else keys.toList()
    return FeatureFormatter.format(extension.features, k).toString()
}
