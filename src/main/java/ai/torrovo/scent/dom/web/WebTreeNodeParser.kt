/*
 * Turns category pages into nodes of a category tree. Known categories are loaded once from a
 * resource and keyed by url. collectUnknownWebNodes reads a known page's category tree, turns
 * child and sibling anchors that are neither known nor already discovered into new SlimWebNodes,
 * and records them in the discovered sets, so later calls skip those urls. The createWebNode
 * overloads build a WebNode, attach it to its parent and fill its child anchors through
 * extractSubcategoryAnchorsTo. That method also adds every child url to categoryUrls, which
 * therefore grows across calls.
 */
package ai.torrovo.scent.dom.web

import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.urls.URLUtils as UrlUtils
import ai.torrovo.pulsar.common.urls.preprocess.UrlNormalizer
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.cleanText
import ai.torrovo.pulsar.dom.select.getAnchors
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.scent.common.web.GeoAnchor
import org.jsoup.nodes.Element
import org.slf4j.LoggerFactory

class WebTreeNodeParser(
    val props: WebTreeProperties,
    val urlNormalizer: UrlNormalizer
) {
    private val logger = LoggerFactory.getLogger(WebTreeNodeParser::class.java)

    /**
     * Filled only by extractSubcategoryAnchorsTo, which adds both the stored url and its
     * normalized form.
     */
    val categoryUrls = HashSet<String>()

    // One node per line, parsed by SlimWebNode.parse and keyed by url
    val knownCategories = ResourceLoader.readAllLines(props.knownCategoryResource)
        .asSequence().map { SlimWebNode.parse(it) }.associateBy { it.url }

    val knownCategoryUrls = knownCategories.keys
    /**
     * Kept in step with discoveredCategoryUrls by createSlimWebNode, and its size feeds the id of
     * the next new node.
     */
    val discoveredCategoryNodes = HashSet<SlimWebNode>()
    val discoveredCategoryUrls = HashSet<String>()


    /**
     * Collect the child and sibling nodes of the category tree which are neither known nor discovered yet.
     * */
    fun collectUnknownWebNodes(page: WebPage, document: FeaturedDocument): List<SlimWebNode> {
        val url = page.url
        // The lookup is an exact string match, so the page url must be written the same way as the
        // url in the resource line.
        val currentNode = knownCategories[url] ?: run {
            logger.warn("Category page is unknown ({} known) | {}", knownCategories.size, url)
            return listOf()
        }

        val treeNodeDoc = TreeNodeDocument(url, document)
        val categoryTree = treeNodeDoc.categoryTreeFragmentOrNull ?: return listOf()

        val nodeAnchors = categoryTree.siblingCategoryElements
        val unknownNodes = ArrayList<SlimWebNode>()
        // Add unknown child nodes
        if (currentNode.numChildren == 0) {
            // The sequence is lazy, so each anchor passes the filters and is then mapped before
            // the next anchor is checked. Mapping adds its url to discoveredCategoryUrls, so a
            // repeated url on the same page is dropped. A url already taken as a child is also
            // skipped in the sibling pass.
            nodeAnchors.firstOrNull { it.nodeName() == "ul" }
                ?.select("> li > a")
                ?.asSequence()
                ?.mapNotNull { createAnchor(it) }
                ?.filter { UrlUtils.isValidUrl(it.url) }
                ?.filter { it.url !in knownCategoryUrls }
                ?.filter { it.url !in discoveredCategoryUrls }
                ?.map { createChildNode(it.url, it.text, currentNode) }
                ?.toCollection(unknownNodes)
        }

        // Add unknown sibling nodes
        nodeAnchors.asSequence()
            .mapNotNull { createAnchor(it) }
            .filter { UrlUtils.isValidUrl(it.url) }
            .filter { it.url !in knownCategoryUrls }
            .filter { it.url !in discoveredCategoryUrls }
            .map { createSiblingNode(it.url, it.text, currentNode) }
            .toCollection(unknownNodes)

        return unknownNodes
    }

    private fun createChildNode(url: String, categoryName: String, currentNode: SlimWebNode) : SlimWebNode {
        return createSlimWebNode(url, categoryName, currentNode, true)
    }

    private fun createSiblingNode(url: String, categoryName: String, currentNode: SlimWebNode) : SlimWebNode {
        return createSlimWebNode(url, categoryName, currentNode, false)
    }

    private fun createSlimWebNode(url: String, categoryName: String, currentNode: SlimWebNode, isChild: Boolean) : SlimWebNode {
        // Ids continue after the known ones: with 100 known and 3 discovered, the next node gets
        // 103. The count rises by one with each node added.
        val id = knownCategories.size + discoveredCategoryNodes.size.toLong()
        // A sibling keeps the current node's parentId and depth. A child takes the current node's
        // id as parent and is one level deeper.
        var parentId = currentNode.parentId
        var depth = currentNode.depth
        var path = currentNode.path
        val numChildren = -1
        if (isChild) {
            parentId = currentNode.id
            depth++
            path += " > $categoryName"
        } else {
            // Replaces the last path segment: with path "A > B > C" and the name "D", the result
            // is "A > B > D". A path with no " > " is kept whole, so "C" becomes "C > D".
            path = path.substringBeforeLast(" > ") + " > $categoryName"
        }
        val symbol = "N" // N for new
        val node = SlimWebNode(id, parentId, depth, numChildren, path, symbol, url)

        discoveredCategoryNodes.add(node)
        discoveredCategoryUrls.add(node.url)

        logger.info("[NEW] {} | {}", node.path, node.url)

        return node
    }

    /**
     * Takes the anchor from the navigation fragment's selected anchor. Unlike the GeoAnchor
     * overload, it does not validate the category tree.
     */
    fun createWebNode(document: TreeNodeDocument, parentNode: WebNode? = null): WebNode {
        val navigation = document.navigationTreeFragment
        val node = WebNode(navigation.selectedAnchor, parentNode)
        parentNode?.children?.add(node)
        if (navigation.isTop) {
            node.plainNode.symbol = "T" // T for top level category
        }

        // When the page has no category tree, the node is returned with no child anchors but is
        // still attached to its parent.
        val categoryTree = document.categoryTreeFragmentOrNull ?: return node

        logger.debug(
            "Collecting subcategory anchors for category [{}] | [{}]({}) | {}",
            node.name, node.path, node.depth, node.url
        )
        categoryTree.subcategoryTreeElementOrNull?.let { extractSubcategoryAnchorsTo(it, node) }

        return node
    }

    fun createWebNode(
        url: String, nodeName: String,
        document: FeaturedDocument, parentNode: WebNode? = null
    ): WebNode {
        return createWebNode(GeoAnchor(url, nodeName), document, parentNode)
    }

    fun createWebNode(anchor: GeoAnchor, document: FeaturedDocument, parentNode: WebNode? = null): WebNode {
        val node = WebNode(anchor, parentNode)
        parentNode?.children?.add(node)

        val treeNodeDocument = TreeNodeDocument(node.url, document)
        val categoryTree = treeNodeDocument.categoryTreeFragmentOrNull ?: return node

        // Checks the tree against the anchor text. On failure it only logs, and the node stays
        // attached to its parent with no child anchors.
        val state = categoryTree.validate(anchor.text)
        if (!state.isOK) {
            logger.info(state.message)
            return node
        }

        logger.info(
            "Collecting subcategory anchors for category [{}] | [{}]({}) | {}",
            node.name, node.path, node.depth, node.url
        )

        categoryTree.subcategoryTreeElementOrNull?.let { extractSubcategoryAnchorsTo(it, node) }

        return node
    }

    fun extractSubcategoryAnchorsTo(categoryTreeElement: Element, targetCategory: WebNode) {
        logger.info("Extracting subcategory anchors in {}", categoryTreeElement.baseUri())

        val subcategoryAnchorCss = "li a"
        val destination = targetCategory.plainNode.childAnchors
        categoryTreeElement.getAnchors(subcategoryAnchorCss).asSequence()
            .filter { it.url.substringAfter(".com").length > 5 }
            .filter { !it.text.isNullOrBlank() }
            .mapNotNull { anchor -> normalize(anchor.url)?.let { it to anchor } }
            .forEach { (url, anchor) ->
                destination.add(
                    GeoAnchor(
                        url, anchor.text, anchor.path.removePrefix(subcategoryAnchorCss),
                        anchor.left, anchor.top, anchor.width, anchor.height
                    )
                )
            }

        // Goes over every anchor in the destination, including any added before this call, and
        // records each url twice: once as stored and once normalized again.
        destination.forEach {
            categoryUrls.add(it.url)
            normalize(it.url)?.let { url -> categoryUrls.add(url) }
        }
    }

    /**
     * A null result from the normalizer means the url is rejected, and callers drop that anchor.
     */
    private fun normalize(url: String) = urlNormalizer(url)

    private fun createAnchor(ele: Element): GeoAnchor? {
        // The "abs:href" key resolves the href against the element's base uri. If the normalizer
        // returns null, no anchor is made.
        val normalizedHref = ele.attr("abs:href").let { normalize(it) }?:return null
        return GeoAnchor(normalizedHref, ele.cleanText)
    }
}
