/*
 * Builds a topic's web-node tree: stored nodes are wrapped, keyed by anchor URL and linked by
 * WebNode.buildTree, and the slim form is sorted by path.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.scent.boot.autoconfigure.persist.WebNodeRepository
import ai.torrovo.scent.dom.web.SlimWebNode
import ai.torrovo.scent.dom.web.WebNode
import org.springframework.stereotype.Service

@Service
class WebNodeService(val webNodeRepository: WebNodeRepository) {

    fun createWebTree(topic: String, shortenNodeId: Boolean = false): Collection<WebNode> {
        // Records sharing an anchor URL collapse into one entry, and associate keeps the last.
        val nodes = webNodeRepository.findAllByTopic(topic).associate { it.node.anchor.url to WebNode(it.node) }
        WebNode.buildTree(nodes, shortenNodeId)
        return nodes.values
    }

    fun createSlimWebTree(topic: String, shortenNodeId: Boolean = false): List<SlimWebNode> {
        return createWebTree(topic, shortenNodeId)
            .sortedBy { it.path }
            .map { it.toSlimNode() }
    }
}
