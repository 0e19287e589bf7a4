package ai.torrovo.scent.dom.nodes

import ai.torrovo.pulsar.common.Frequency

/**
 * The url path of an anchor, seen against its group: [folds] are the path segments, and a segment
 * the other anchors of the group share is kept while one it alone has becomes `*`, so anchors
 * whose urls differ only in their ids have the same identity.
 * */
class AnchorSpec(
    val anchor: NavigateAnchor,
    val folds: List<String>,
    val dictionary: Frequency<String>,
    val group: AnchorGroup
) {
    val identity: CharSequence by lazy {
        folds.joinToString("/", "/") { if (dictionary.count(it) > 1) it else "*" }
    }

    override fun toString() = identity.toString()
}
