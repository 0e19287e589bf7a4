package ai.torrovo.pulsar.dom.features.defined

/*
 * The keys of the primary node features computed by the core, the indexes into a node's feature
 * vector. Features of higher levels (see NodeFeature.incKey) take keys from N on.
 * */

/** The top of the node's box */
const val TOP = 0
/** The left of the node's box */
const val LEFT = 1
/** The width of the node's box */
const val WIDTH = 2
/** The height of the node's box */
const val HEIGHT = 3
/** Number of characters in the node's text, descendants included */
const val CH = 4
/** Number of non-blank text nodes in the subtree */
const val TN = 5
/** Number of images in the subtree */
const val IMG = 6
/** Number of anchors in the subtree */
const val A = 7
/** Number of siblings */
const val SIB = 8
/** Number of child nodes */
const val C = 9
/** Depth of the node in the tree, the document is 0 */
const val DEP = 10
/** Sequence of the node in a pre-order walk of the document */
const val SEQ = 11
/** Text node density: characters per text node */
const val DNS = 12
/** Number of the features above */
const val N = 13
