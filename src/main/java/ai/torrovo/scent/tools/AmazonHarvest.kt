/*
 * Runs one harvesting project. It chooses the portal pages, the crawl arguments, the CSS scope and
 * a node filter, then passes them to AmazonHarvester, whose encodeAll crawls the portals and their
 * item pages and writes the encoded dataset.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.dom.nodes.node.ext.isRegularText
import ai.torrovo.pulsar.dom.nodes.node.ext.numChars
import ai.torrovo.scent.dom.nodes.node.ext.nthScreen
import org.jsoup.nodes.Node

fun main() {

    val defaultPortalUrls = arrayOf(
        "https://www.amazon.com/b?node=565108",
        "https://www.amazon.com/b?node=565098",
        "https://www.amazon.com/b?node=1232597011",
        "https://www.amazon.com/b?node=1292115011",
        "https://www.amazon.com/b?node=1266092011",

        "https://www.amazon.com/b?node=1266092011",

        "https://www.amazon.com/b?node=502394",
    )

    // Only the first two portal URLs are harvested, so the later entries, including the repeated
    // node, are never loaded. The setting scent.tools.portalUrls (comma separated) replaces them.
    val portalUrls = System.getProperty("scent.tools.portalUrls")?.split(",") ?: defaultPortalUrls.asList().take(2)
    val args = " -i 10d -ii 100d -tl 100 -ol a[href*=/dp/] -itemRequireSize 800000 "
    val restrictCss = "body"
    // A node is kept only when all three checks pass. The same expression is repeated as text in
    // projectInfo, so edit both together.
    val nodeFilter = { it: Node -> it.isRegularText && it.nthScreen <= 2 && it.numChars <= 30 }

    val projectInfo = """
        nodeFilter: it.isRegularText && it.nthScreen <= 2 && it.numChars <= 30
        args: $args
        restrictCss: $restrictCss
""".trimIndent()

    // Setting projectInfo here replaces the harvester's default text, which held a build time.
    AmazonHarvester(portalUrls, args = args, restrictCss = restrictCss)
        .also { it.projectInfo = projectInfo }
        .encodeAll(nodeFilter)
}
