/*
 * Classifies jsoup nodes by their role on a rendered page, such as layout blocks, galleries,
 * navigation bars and frames, pagination, regular components and image size buckets. It decides
 * from geometry, counts and child statistics that other node extensions supply. Most checks return
 * a Pair of a verdict and a short reason code naming the first rule that failed, or a check mark
 * on success. Rules are tested in a fixed order, so the reason shows only the earliest failure.
 * Several checks dereference the owner body or parents with !!, so they expect a node attached to
 * a document that has a body.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.browser.common.BrowserSettings
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.features.defined.A
import ai.torrovo.pulsar.dom.features.defined.C
import ai.torrovo.pulsar.dom.features.defined.HEIGHT
import ai.torrovo.pulsar.dom.features.defined.IMG
import ai.torrovo.pulsar.dom.features.defined.LEFT
import ai.torrovo.pulsar.dom.features.defined.TN
import ai.torrovo.pulsar.dom.features.defined.TOP
import ai.torrovo.pulsar.dom.features.defined.WIDTH
import ai.torrovo.pulsar.dom.nodes.node.ext.area
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.depth
import ai.torrovo.pulsar.dom.nodes.node.ext.field
import ai.torrovo.pulsar.dom.nodes.node.ext.height
import ai.torrovo.pulsar.dom.nodes.node.ext.isAnchorImage
import ai.torrovo.pulsar.dom.nodes.node.ext.isHidden
import ai.torrovo.pulsar.dom.nodes.node.ext.isList
import ai.torrovo.pulsar.dom.nodes.node.ext.isRegularImage
import ai.torrovo.pulsar.dom.nodes.node.ext.isRegularText
import ai.torrovo.pulsar.dom.nodes.node.ext.isTable
import ai.torrovo.pulsar.dom.nodes.node.ext.isVisible
import ai.torrovo.pulsar.dom.nodes.node.ext.numAnchors
import ai.torrovo.pulsar.dom.nodes.node.ext.numChildren
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.nodes.node.ext.numSiblings
import ai.torrovo.pulsar.dom.nodes.node.ext.numTextNodes
import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.rAttr
import ai.torrovo.pulsar.dom.nodes.node.ext.textNodeDensity
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.viewPort
import ai.torrovo.pulsar.dom.nodes.node.ext.width
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.features.defined.AIMG
import ai.torrovo.scent.dom.features.defined.D
import ai.torrovo.scent.dom.features.defined.G
import ai.torrovo.scent.dom.features.defined.MAIMG
import ai.torrovo.scent.dom.features.defined.MIMG
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * isListItemLike matches nodeName against exactly these three tags, so other row-like tags such as
 * ul or dd are not treated as list items.
 */
val listItemLikeTagNames = arrayOf("tr", "td", "li")

/**
 * Calculate if the node is layout node
 * */
val Node.isLayout: Boolean by field { it.checkIsLayout().first }
/**
 * These properties keep only the Boolean half of the Pair through the field delegate and drop the
 * reason code.
 */
val Node.isNavigateFrameLike: Boolean by field { it.checkIsNavigateFrameLike().first }
val Node.isNavigateLike: Boolean by field { it.checkIsNavigateLike().first }
val Node.isGalleryLike: Boolean by field { it.checkIsGalleryLike().first }

/**
 * A side at most 50 is enough for small, so a 40x400 image is small; medium needs both sides above
 * 50 and an area under 90000, so 200x300 (60000) is medium and 400x300 (120000) is large.
 */
fun Node.isSmallImage() = isRegularImage && (estimatedWidth <= 50 || estimatedHeight <= 50)

fun Node.isMediumImage() = isRegularImage && estimatedWidth > 50 && estimatedHeight > 50 && estimatedArea < 90000

fun Node.isLargeImage() = isRegularImage && estimatedArea > 90000

fun Node.isSmallAnchorImage() = isAnchorImage && isSmallImage()

fun Node.isMediumAnchorImage() = isAnchorImage && isMediumImage()

fun Node.isLargeAnchorImage() = isAnchorImage && isLargeImage()

fun Node.isVideo() = nodeName() == "video"

fun Node.isAudio() = nodeName() == "audio"

/**
 * The lazy flag is read from the _ps_lazy attribute on bestElement, not on this node itself.
 */
fun Node.isLazy(): Boolean = bestElement.hasAttr("_ps_lazy")

/**
 * Limits scale with the cell count: with 10 cells, at most 2 images, 11 text nodes and 3 anchors
 * are allowed.
 */
fun Node.isSimpleTable() = isTable
        && numImages <= 0.2 * numTableCells
        && numTextNodes <= 1.1 * numTableCells
        && numAnchors <= 0.3 * numTableCells

/**
 * Same ratios as isSimpleTable, but measured against the number of children.
 */
fun Node.isSimpleList() = isList
        && numImages <= 0.2 * numChildren
        && numTextNodes <= 1.1 * numChildren
        && numAnchors <= 0.3 * numChildren

/**
 * A tile is either a regular text or a regular image
 * */
fun Node.isTile() = isRegularText || isRegularImage

/**
 * A lattice is an element whose G feature is zero
 * */
fun Node.isLattice() = if (this is Element) {
    // An exact floating-point comparison, so a G feature of any small nonzero value does not count
    // as a lattice.
    extension.features[G] == 0.0
} else false

/**
 * Identity comparison against the owner body, not a tag-name test.
 */
fun Node.isBody() = this === extension.ownerBody

fun Node.isListItemLike(): Boolean {
    return nodeName() in listItemLikeTagNames
}

/**
 * Returns the verdict with a numeric rule code: 1 for a non-element, hidden or list-item node, 2
 * for four tiles or fewer, 3 for height or width out of range, 4 for area under 40000, 5 for a
 * layout node and 7 otherwise. For example, with a 1000-pixel viewport maxW is 1200; a visible
 * 1000x300 div with 10 tiles has area 300000 and yields true to 5, while a 250x200 div fails only
 * the final width range and yields false to 7.
 */
fun Node.checkIsLayout(): Pair<Boolean, Int> {
    val doc = ownerDocument
    val maxW = 1.2 * doc.viewPort.width

    return if (this !is Element || !isVisible || isListItemLike()) {
        false to 1 // mandatory condition
    } else if (numTiles <= 4) { // condition 2
        false to 2
    } else if (height < 25 || height > 1200) {
        false to 3 // condition 3
    } else if (width < 200 || width > maxW) {
        false to 3 // condition 3
    } else if (area < 40000) {
        false to 4
    } else if (width in 300..1200) {
        true to 5
    } else {
        false to 7
    }
}

fun Node.checkIsGalleryLike(minChildren: Int = 4): Pair<Boolean, String> {
    if (this !is Element) {
        return false to "ELEMENT"
    }

    // Nodes at or above the body's depth, including the body itself, are rejected.
    if (depth <= extension.ownerBody!!.depth) {
        return false to "DEPTH"
    }

    if (numChildren < minChildren) {
        return false to "CHILDREN" + numChildren
    }

    val mean = this.childrenMean
    val std = this.childrenStd
    if (mean.isNotEmpty() && std.isNotEmpty()) {
        val features = arrayOf(LEFT, TOP, WIDTH, HEIGHT, D, C, TN, IMG, MIMG, A, AIMG, MAIMG)
        // d is n divided by 11 (features.size - 1), so at least 9 of these features need a child
        // standard deviation below 1.0: 9/11 is about 0.82 and passes, while 8/11 is about 0.73
        // and fails.
        val n = features.count { std[it] < 1.0 }
        val d = 1.0 * n / (features.size - 1)
        // Reason codes truncate the mean to an Int, so a mean image count of 0.6 is reported as
        // IMG0.
        return if (mean[IMG] < 0.75) { // very very sensitive
            false to String.format("IMG%d", mean[IMG].toInt())
        } else if (mean[A] < 0.75) { // very very sensitive
            false to String.format("A%d", mean[A].toInt())
        } else if (d >= 0.8) {
            true to rAttr(A_GALLERY, "GALLERY($n/${features.size - 1})")
        } else {
            false to "STD($n/${features.size - 1})"
        }
    }

    // Reached when either child statistic is empty, and reports both sizes.
    return false to "EMPTY(${mean.size}/${std.size})"
}

// TODO: optimize or remove?
fun Node.checkIsGalleryLikeRelaxed(minChildren: Int = 4): Pair<Boolean, String> {
    if (this !is Element) {
        return false to "ELEMENT"
    }

    if (depth <= extension.ownerBody!!.depth) {
        return false to "DEPTH"
    }

    if (numChildren < minChildren) {
        return false to "CHILDREN"
    }

    // Medium images always appear in a gallery
    if (numMediumAnchorImages < minChildren) {
        return false to "MAIMG"
    }

    // A list shortcut is used when anchor images are at least as many as the children. All
    // children, not only li ones, must match the width of the first li and either hold exactly one
    // medium anchor image each or the same anchor image count as that li.
    if (this.isList && this.numAnchorImages >= this.numChildren) {
        val items = this.children()
        // A list without any li child is rejected outright.
        val li = items.find { it.nodeName() == "li" } ?: return false to "NOLI"

        if (items.all { it.width == li.width && it.numMediumAnchorImages == 1 }) {
            return true to rAttr(A_GALLERY, "GALLERY(LI1)")
        }
        if (items.all { it.width == li.width && it.numAnchorImages == li.numAnchorImages }) {
            return true to rAttr(A_GALLERY, "GALLERY(LI2)")
        }
    }

    // Integer division: 12 children allow 2 outliers, so at least 10 medium anchor images are
    // needed, and fewer than 6 children allow none.
    val allowedOutliers = numChildren / 6
    if (numMediumAnchorImages < numChildren - allowedOutliers) {
        return false to "MAIMG"
    }

    // Only a single child width entry passes, so first and last then refer to the same value,
    // which must not exceed 500.
    if (childrenWidths.size > 1) {
        return false to "CW"
    }
    if (childrenWidths.first().toInt() > 500) {
        return false to "CWF"
    }
    if (childrenWidths.last().toInt() > 500) {
        return false to "CWL"
    }

    return true to rAttr(A_GALLERY, "GALLERY(WIDTH)")
}

// TODO: optimize or remove?
fun Node.checkIsNavigateLike(minChildren: Int = 5): Pair<Boolean, String> {
    if (this !is Element) {
        return false to "ELEMENT"
    }

    if (isHidden) {
        return false to "VISIBLE"
    }

    if (depth <= extension.ownerBody!!.depth) {
        return false to "DEPTH"
    }

    if (numChildren < minChildren) {
        return false to "CHILDREN" + numChildren
    }

    val mean = this.childrenMean
    val std = this.childrenStd

    // d is the share of summary dimensions whose standard deviation is below 1.0. For example, 14
    // of 20 gives 0.7 and passes.
    val n = std.count { it < 1.0 }
    val d = 1.0 * n / childrenSummary.dimension

    return if (mean[A] < 0.75) { // very very sensitive
        false to "A" + mean[A]
    } else if (d >= 0.7) {
        true to "✔"
    } else {
        false to String.format("STD(%.2f)", d)
    }
}

fun Node.checkIsNavigateLike2(minChildren: Int = 5): Pair<Boolean, String> {
    // The depth test runs before the Element check, so it applies to any node type.
    if (this.depth <= extension.ownerBody!!.depth) {
        return false to "DEPTH"
    }

    if (this !is Element) return false to "ELEMENT"

    if (!isVisible) {
        return false to "VISIBLE"
    }

    return if (numChildren < minChildren) {
        false to "CHILDREN"
    } else if (numAnchors < minChildren) {
        false to "ANCHORS5"
    } else if (this.area < minChildren * 200 * 300) {
        false to "AREA"
    } else {
        true to "✔"
    }
}

fun Node.checkIsNavigateFrameLike(minSiblings: Int = 5): Pair<Boolean, String> {
    // The depth must exceed the body's depth by more than one, so the parent and grandparent read
    // below both lie under the body.
    if (this.depth <= extension.ownerBody!!.depth + 1) {
        return false to "DEPTH"
    }

    if (this !is Element) {
        return false to "ELEMENT"
    }

    if (!isVisible) {
        return false to "VISIBLE"
    }

    // the parent and the grandparent must lie within the first two screens
    val p = parentNode()!!
    val pp = p.parent()!!
    return if (p.nthScreen > 2) {
        false to "PSCREAN"
    } else if (pp.nthScreen > 2) {
        false to "PPSCREAN"
    } else if (numAnchors == 0) {
        false to "ANCHORS0"
    } else if (numAnchors > 5) {
        false to "ANCHORS5"
    } else if (height < 18) {
        false to "HIEHT18"
    } else if (height > 500) {
        false to "HIEHT500"
    } else if (width < 120) {
        false to "WIDTH120"
    } else if (width > 1.1 * BrowserSettings.SCREEN_VIEWPORT.width) {
        false to "WIDTHMAX"
    } else if (numSiblings < minSiblings) {
        false to "SIBLINGS"
    } else {
        true to "✔"
    }
}

/**
 * Accepts a visible element with at least 5 anchors and an area of at most 50 * 2000 * 3 = 300000,
 * for example a 1000x40 strip of page links.
 */
fun Node.checkIsPaginationLike(): Pair<Boolean, String> {
    return if (this !is Element) {
        false to "ELEMENT"
    } else if (!isVisible) {
        false to "VISIBLE"
    } else if (numAnchors < 5) {
        false to "ANCHORS5"
    } else if (this.area > 50 * 2000 * 3) {
        false to "AREA"
    } else {
        true to "✔"
    }
}

// A maybe navigate frame
fun Node.isNavigateAnchorFrame(options: HarvestOptions) =
        this is Element && this.isVisible && numSiblings >= 10
        && this.parent()!!.numAnchors >= 0.8 * numSiblings
        && this.parent()!!.numImages < 0.3 * numSiblings
        && this.width >= 0.3 * extension.ownerBody!!.width

// A maybe navigate frame
fun Node.isNavigateImageFrame(options: HarvestOptions) =
        this is Element && this.isVisible
        && this.width in options.navigateImageFrameWidthRange
        && this.height in options.navigateImageFrameHeightRange
        && this.numAnchors in options.navigateImageFrameAnchorNumberRange
        && this.numImages in options.navigateImageFrameImageNumberRange

/**
 * Only height is compared, so a very wide but short node is never huge.
 */
fun Node.isHugeNode(options: HarvestOptions) = this.height >= options.minimumHugeLeafNodeDimension

/**
 * Both the constant-text rate and the text node count must reach the minimums in options.
 */
fun Node.isPseudoConstantTextBlock(options: HarvestOptions) = this is Element
        && constTextRate >= options.minimumPseudoConstantTextNodeRate
        && numTextNodes >= options.minimumTextNodesInPseudoConstantTextBlock

/**
 * The threshold defaults to the maximum regular density, so a block at or above that density
 * counts as dense. The width and height checks exclude collapsed elements.
 */
fun Node.isDenseTextBlock(options: HarvestOptions, threshold: Int = options.maximumRegularTextNodeDensity)
        = this is Element && width > 1 && height > 1 && textNodeDensity >= threshold

/**
 * Reason codes name the failed rule in order: T for top under 100, H for height over 1500, TD for
 * low tile density, SN for lying beyond options.nScreens, CTB and DTB for constant or dense text
 * blocks, LI for list items, and NT5 or NT2000 for tile counts outside 5..2000. For example, an
 * element at top 150 and 600 high with 40 tiles passes if its tile density and screen index meet
 * the options and it is neither a text block nor a list item.
 */
fun Node.isRegularComponent(options: HarvestOptions): Pair<Boolean, String> {
    return if (this !is Element) {
        false to "ELEMENT"
    } else if (top < 100) {
        false to "T"
    } else if (height > 1500) {
        false to "H"
    } else if (tileDensity < options.minimumComponentTileDensity) {
        false to "TD"
    } else if (nthScreen > options.nScreens) {
        false to "SN"
    } else if (isPseudoConstantTextBlock(options)) {
        false to "CTB"
    } else if (isDenseTextBlock(options)) {
        false to "DTB"
    } else if (isListItemLike()) { // li, tr, td, etc
        false to "LI"
    } else if (numTiles < 5) {
        false to "NT5"
    } else if (numTiles > 2000) {
        false to "NT2000"
    } else {
        true to "✔"
    }
}
