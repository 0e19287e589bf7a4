package ai.torrovo.scent.dom.nodes

/**
 * Splits an anchor group into child groups; a chain of partitioners splits the children further.
 * */
abstract class AnchorPartitioner {
    var nextPartitioner: AnchorPartitioner? = null

    /**
     * Adds the child groups of [group] to [children]: one group for each key of [keyOf], in the
     * order keys first appear, labeled by the key.
     * */
    fun partitionTo(group: AnchorGroup, children: MutableList<AnchorGroup>) {
        group.anchors.groupBy { keyOf(group, it) }.forEach { (key, anchors) ->
            children.add(AnchorGroup(key, anchors, group))
        }
    }

    abstract fun keyOf(group: AnchorGroup, anchor: NavigateAnchor): String
}

/**
 * Partitions by host.
 * */
class HostPartitioner : AnchorPartitioner() {
    override fun keyOf(group: AnchorGroup, anchor: NavigateAnchor): String = anchor.url.host
}

/**
 * Partitions by the shape of the url path: the identity of the anchor in its group (see
 * [AnchorSpec]), so links to the pages of one kind fall together.
 * */
class FoldPartitioner : AnchorPartitioner() {
    override fun keyOf(group: AnchorGroup, anchor: NavigateAnchor): String {
        return group.anchorSpecs.first { it.anchor == anchor }.identity.toString()
    }
}

/**
 * Chains the partitioners, each one splitting the groups the one before made, and returns the first.
 * */
fun makeChainedPartitioner(vararg partitioners: AnchorPartitioner): AnchorPartitioner {
    require(partitioners.isNotEmpty())
    partitioners.toList().zipWithNext().forEach { (p, next) -> p.nextPartitioner = next }
    return partitioners.first()
}
