package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import ai.torrovo.scent.dom.nodes.NavigateDocument
import ai.torrovo.scent.dom.nodes.node.ext.navigateDocument

/**
 * Locates the navigation regions of portal pages: the groups of out links that lead to item pages.
 *
 * Each page is partitioned into navigate components and anchor groups (see [NavigateDocument]); the leaf groups
 * with anchors are collected by id, so a group found on several pages is kept once.
 * */
class NavigationLocator(val options: HarvestOptions) {
    private val logger = getLogger(NavigationLocator::class)

    /**
     * The located anchor groups by id.
     * */
    val anchorGroups = LinkedHashMap<String, AnchorGroup>()

    fun locate(doc: FeaturedDocument): Map<String, AnchorGroup> {
        val navigateDocument = doc.document.navigateDocument ?: NavigateDocument(doc)
        if (navigateDocument.anchorGroups.isEmpty()) {
            navigateDocument.partition(options)
        }

        navigateDocument.anchorGroups.flatMap { it.leafNodes() }
            .filter { it.isNotEmpty }
            .forEach { anchorGroups.putIfAbsent(it.id, it) }

        logger.debug("Located {} anchor groups in {}", anchorGroups.size, doc.location)
        return anchorGroups
    }

    fun locate(docs: Iterable<FeaturedDocument>): Map<String, AnchorGroup> {
        docs.forEach { locate(it) }
        return anchorGroups
    }
}
