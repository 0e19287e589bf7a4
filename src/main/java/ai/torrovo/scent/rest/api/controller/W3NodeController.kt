/*
 * Renders the slim web node tree for a topic as plain text: a header block that explains the
 * columns and change symbols, then one trimmed line per node.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.rest.api.service.WebNodeService
import jakarta.servlet.http.HttpServletRequest
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping("api/w3/nodes")
class W3NodeController(
    val webNodeService: WebNodeService
) {
    @GetMapping(value = ["textual/{topic}"], produces = [MediaType.TEXT_PLAIN_VALUE])
    fun getTextualWebNodes(
        @PathVariable topic: String,
        @RequestParam(defaultValue = "false") shortenNodeId: Boolean = false, request: HttpServletRequest
    ): String {
        val nodes = webNodeService.createSlimWebTree(topic, shortenNodeId)
        val size = nodes.size

        // After trimMargin, every header line, including the blank ones and the empty line left by
        // the trailing newline, is prefixed with "### ". The postfix leaves a blank line before
        // the node rows.
        val comment = """
            |id | parentId | depth | numChildren | path | symbol | url
            |
            |symbols:
            |   1. N for new, created in 7 days
            |   2. U for update, updated in 7 days
            |   3. D for delete, deleted from the category tree
            |
            |total $size nodes
            |""".trimMargin()
            .split("\n")
            .joinToString(separator = "\n", prefix = "###", postfix = "\n\n") { "### $it" }

        // The header goes in as the prefix, so with zero nodes the response is just the header
        // reporting total 0 nodes.
        return nodes.joinToString("\n", prefix = comment) { it.toString().trim() }
    }
}
