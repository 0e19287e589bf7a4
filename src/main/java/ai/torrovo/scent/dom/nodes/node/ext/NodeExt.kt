/*
 * Defines extension properties and helpers that attach layout and statistical data to jsoup
 * documents and nodes for page-structure analysis. Some properties are backed by `field` delegates
 * built from the `calc*` functions or from default values. Others are bound to numeric feature
 * keys through `IntFeature` or `DoubleFeature`, and the rest are nullable map fields. The geometry
 * helpers chain together: the viewport gives `screenCenter`, which fixes `focusedView`, which each
 * node's `rectangle` is intersected with for the focused-area measures. Grid snapping depends on
 * the owner document's grid having positive width and height. The two `annotate*` methods write
 * formatted feature or variable values back into the DOM as attributes.
 */
package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.Frequency
import ai.torrovo.pulsar.common.math.geometric.AlignType
import ai.torrovo.pulsar.common.math.geometric.GeoIntPoint
import ai.torrovo.pulsar.common.math.geometric.getArea
import ai.torrovo.pulsar.common.math.geometric.sim
import ai.torrovo.pulsar.common.math.geometric.testAlignment
import ai.torrovo.pulsar.dom.nodes.node.ext.extension
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.FeatureFormatter
import ai.torrovo.pulsar.dom.nodes.node.ext.DoubleFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.ExportPaths
import ai.torrovo.pulsar.dom.nodes.node.ext.IntFeature
import ai.torrovo.pulsar.dom.nodes.node.ext.MapField
import ai.torrovo.pulsar.dom.nodes.node.ext.NullableMapField
import ai.torrovo.pulsar.dom.nodes.node.ext.field
import ai.torrovo.pulsar.dom.nodes.node.ext.ownerDocument
import ai.torrovo.pulsar.dom.nodes.node.ext.bestElement
import ai.torrovo.pulsar.dom.nodes.node.ext.centerY
import ai.torrovo.pulsar.dom.nodes.node.ext.x
import ai.torrovo.pulsar.dom.nodes.node.ext.y
import ai.torrovo.pulsar.dom.nodes.node.ext.x2
import ai.torrovo.pulsar.dom.nodes.node.ext.y2
import ai.torrovo.pulsar.dom.nodes.node.ext.left
import ai.torrovo.pulsar.dom.nodes.node.ext.right
import ai.torrovo.pulsar.dom.nodes.node.ext.top
import ai.torrovo.pulsar.dom.nodes.node.ext.bottom
import ai.torrovo.pulsar.dom.nodes.node.ext.numTextNodes
import ai.torrovo.pulsar.dom.nodes.node.ext.numImages
import ai.torrovo.pulsar.dom.nodes.node.ext.numChars
import ai.torrovo.pulsar.dom.nodes.node.ext.area
import ai.torrovo.pulsar.dom.nodes.node.ext.unitArea
import ai.torrovo.pulsar.dom.nodes.node.ext.viewPort
import ai.torrovo.pulsar.dom.nodes.node.ext.grid
import ai.torrovo.pulsar.dom.nodes.node.ext.rectangle
import ai.torrovo.pulsar.dom.nodes.node.ext.isBlankText
import ai.torrovo.pulsar.dom.nodes.node.ext.isRegularText
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.exportPaths
import ai.torrovo.pulsar.dom.select.select2
import ai.torrovo.scent.dom.features.defined.AAH
import ai.torrovo.scent.dom.features.defined.AAW
import ai.torrovo.scent.dom.features.defined.AHCC
import ai.torrovo.scent.dom.features.defined.AHCV
import ai.torrovo.scent.dom.features.defined.AIMG
import ai.torrovo.scent.dom.features.defined.AVCC
import ai.torrovo.scent.dom.features.defined.AVCV
import ai.torrovo.scent.dom.features.defined.CDF
import ai.torrovo.scent.dom.features.defined.CTN
import ai.torrovo.scent.dom.features.defined.D
import ai.torrovo.scent.dom.features.defined.DIST
import ai.torrovo.scent.dom.features.defined.HCC
import ai.torrovo.scent.dom.features.defined.HCV
import ai.torrovo.scent.dom.features.defined.IAH
import ai.torrovo.scent.dom.features.defined.IAW
import ai.torrovo.scent.dom.features.defined.LAIMG
import ai.torrovo.scent.dom.features.defined.LIMG
import ai.torrovo.scent.dom.features.defined.MAIMG
import ai.torrovo.scent.dom.features.defined.MIMG
import ai.torrovo.scent.dom.features.defined.PID
import ai.torrovo.scent.dom.features.defined.RCOL
import ai.torrovo.scent.dom.features.defined.RROW
import ai.torrovo.scent.dom.features.defined.SAIMG
import ai.torrovo.scent.dom.features.defined.SIMG
import ai.torrovo.scent.dom.features.defined.TAH
import ai.torrovo.scent.dom.features.defined.TAW
import ai.torrovo.scent.dom.features.defined.TDF
import ai.torrovo.scent.dom.features.defined.VCC
import ai.torrovo.scent.dom.features.defined.VCV
import ai.torrovo.scent.dom.nodes.NavigateComponent
import ai.torrovo.scent.dom.nodes.NavigateDocument
import ai.torrovo.scent.dom.nodes.NodePath
import org.apache.commons.math3.stat.descriptive.MultivariateSummaryStatistics
import org.apache.commons.math3.util.FastMath
import org.apache.commons.math3.util.Precision
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import java.awt.Color
import java.awt.Rectangle
import java.nio.file.Path
import kotlin.math.abs
import kotlin.math.roundToInt

const val A_CORPUS_SIZE = "a-corpus-size"

const val A_CORPUS_TIME = "a-corpus-time"

@Deprecated("Used by BlockStatRule before, not used anymore")
const val A_CLUES = "a-clues"

/**
 * Various DOM features
 * */
const val A_FEATURES = "a-features"

/**
 * Various variables
 * */
const val A_VARIABLES = "a-variables"

const val A_CAPTION_REF = "a-caption-ref"

const val A_MANUAL_LABEL = "a-man-label"

const val A_FEATURE_VALIDATED = "a-feature-validated"

const val A_GALLERY = "a-gallery"

private val contentBytesDelegate = field { 0 }

var Document.contentBytes: Int by contentBytesDelegate

private val corpusSizeDelegate = field { 0 }

var Document.corpusSize: Int by corpusSizeDelegate

private val primaryGalleryDelegate = NullableMapField<Element>()

var Document.primaryGallery: Element? by primaryGalleryDelegate

private val primaryImageDelegate = NullableMapField<Element>()

var Document.primaryImage: Element? by primaryImageDelegate

val Document.focusedView: Rectangle by field { it.ownerDocument.calcFocusedView() }

/**
 * Builds a fixed 1000×650 box whose top edge is always at 180 and which is centred horizontally on
 * `screenCenter`; the centre's y value is not used. For a viewport 1366 wide, `sc.x` is 683, so
 * the box spans x from 183 to 1183.
 */
fun Document.calcFocusedView(): Rectangle {
    val sc = ownerDocument.screenCenter
    return Rectangle(sc.x - 500, 180, 1000, 650)
}

/**
 * Integer centre of the viewport, with 180 added to the height before halving; a 1366×768 viewport
 * gives (683, (768 + 180) / 2) = (683, 474), and odd sums truncate.
 */
val Document.screenCenter: GeoIntPoint by field {
    val viewPort = it.ownerDocument.viewPort
    GeoIntPoint(viewPort.width / 2, (viewPort.height + 180) / 2)
}

private val navigateDocumentDelegate = NullableMapField<NavigateDocument>()

/**
 * Declared on any Node, so `hasNavigateDocument` below reads the same map field through the
 * Document receiver.
 */
var Node.navigateDocument: NavigateDocument? by navigateDocumentDelegate

val Document.hasNavigateDocument: Boolean get() = navigateDocument != null

@Deprecated("Use session.export instead")
fun FeaturedDocument.export(type: ExportPaths.Type = ExportPaths.Type.ANNOTATED, deleteIfExists: Boolean = true): Path {
    // Exhaustive for the four named types; every other type falls through to `byType`, so adding a
    // type only needs `ExportPaths` to handle it.
    val path = when (type) {
        ExportPaths.Type.TILE -> document.exportPaths.tileView
        ExportPaths.Type.ENTITY -> document.exportPaths.entityView
        ExportPaths.Type.PORTAL -> document.exportPaths.portal
        ExportPaths.Type.ANNOTATED -> document.exportPaths.annotatedView
        else -> document.exportPaths.byType(type)
    }

    // Writes the featured document's HTML to the chosen path, passing `deleteIfExists` through.
    return AppFiles.saveTo(html, path, deleteIfExists)
}

private val vcElementsDelegate = field(Node::calcVcElements)

var Node.vcElements: Int by vcElementsDelegate

private val accumVcElementsDelegate = field(Node::calcAccumVcElements)

var Node.accumVcElements: Int by accumVcElementsDelegate

private val mediumImageWidthsDelegate = field(Node::calcMediumImageWidths)

var Node.mediumImageWidths: Frequency<Int> by mediumImageWidthsDelegate

private val mediumImageHeightsDelegate = field(Node::calcMediumImageHeights)

var Node.mediumImageHeights: Frequency<Int> by mediumImageHeightsDelegate

private val anchorWidthsDelegate = field(Node::calcAnchorWidths)

var Node.anchorWidths: Frequency<Int> by anchorWidthsDelegate

private val anchorHeightsDelegate = field(Node::calcAnchorHeights)

var Node.anchorHeights: Frequency<Int> by anchorHeightsDelegate

/**
 * Each `IntFeature` or `DoubleFeature` from here on is bound to one feature key, so the property
 * name and the key constant must stay paired; the reads and writes go through the node's feature
 * storage under that key.
 */
private val numSmallImagesDelegate = IntFeature(SIMG)

var Node.numSmallImages by numSmallImagesDelegate

private val numMediumImagesDelegate = IntFeature(MIMG)

var Node.numMediumImages by numMediumImagesDelegate

private val numLargeImagesDelegate = IntFeature(LIMG)

var Node.numLargeImages by numLargeImagesDelegate

private val numAnchorImagesDelegate = IntFeature(AIMG)

var Node.numAnchorImages by numAnchorImagesDelegate

private val numSmallAnchorImagesDelegate = IntFeature(SAIMG)

var Node.numSmallAnchorImages by numSmallAnchorImagesDelegate

private val numMediumAnchorImagesDelegate = IntFeature(MAIMG)

var Node.numMediumAnchorImages by numMediumAnchorImagesDelegate

private val numLargeAnchorImagesDelegate = IntFeature(LAIMG)

var Node.numLargeAnchorImages by numLargeAnchorImagesDelegate

/** Parent id */
private val pidDelegate = IntFeature(PID)

var Node.pid: Int by pidDelegate

/** The row number in the table */
private val rrowDelegate = IntFeature(RROW)

var Node.rrow: Int by rrowDelegate

/** The column number in the table */
private val rcolDelegate = IntFeature(RCOL)

var Node.rcol: Int by rcolDelegate

private val districtDelegate = IntFeature(DIST)

var Node.district: Int by districtDelegate

/** Total number of descendants of the current node. */
private val numDescendantsDelegate = IntFeature(D)

/**
 * Exposed read-only here, although the delegate is the same kind used for the writable features.
 */
val Node.numDescendants: Int by numDescendantsDelegate

/** Number of text nodes in the current node whose text is constant rather than variable. */
private val numConstTextNodesDelegate = IntFeature(CTN)

var Node.numConstTextNodes: Int by numConstTextNodesDelegate

/** Average width of texts in the current node */
private val textAverageWidthDelegate = DoubleFeature(TAW)

var Node.textAverageWidth: Double by textAverageWidthDelegate

/** Average height of texts in the current node */
private val textAverageHeightDelegate = DoubleFeature(TAH)

var Node.textAverageHeight: Double by textAverageHeightDelegate

/** Average width of images in the current node */
private val imageAverageWidthDelegate = DoubleFeature(IAW)

var Node.imageAverageWidth: Double by imageAverageWidthDelegate

/** Average height of images in the current node */
private val imageAverageHeightDelegate = DoubleFeature(IAH)

var Node.imageAverageHeight: Double by imageAverageHeightDelegate

/** Average width of anchors in the current node */
private val anchorAverageWidthDelegate = DoubleFeature(AAW)

var Node.anchorAverageWidth: Double by anchorAverageWidthDelegate

/** Average height of anchors in the current node */
private val anchorAverageHeightDelegate = DoubleFeature(AAH)

var Node.anchorAverageHeight: Double by anchorAverageHeightDelegate

private val textDocFrequencyDelegate = DoubleFeature(TDF)

var Node.textDocFrequency: Double by textDocFrequencyDelegate

private val captionDocFrequencyDelegate = DoubleFeature(CDF)

var Node.captionDocFrequency: Double by captionDocFrequencyDelegate

private val vcConstantsDelegate = IntFeature(VCC)

var Node.vcConstants by vcConstantsDelegate

private val vcVariablesDelegate = IntFeature(VCV)

var Node.vcVariables by vcVariablesDelegate

/**
 * Tile counts are the sum of constant and variable counts; `hcTiles` below follows the same rule.
 */
val Node.vcTiles get() = vcConstants + vcVariables

private val accumVCConstantsDelegate = IntFeature(AVCC)

var Node.accumVCConstants by accumVCConstantsDelegate

private val accumVCVariablesDelegate = IntFeature(AVCV)

var Node.accumVCVariables by accumVCVariablesDelegate

private val hcConstantsDelegate = IntFeature(HCC)

var Node.hcConstants by hcConstantsDelegate

private val hcVariablesDelegate = IntFeature(HCV)

var Node.hcVariables by hcVariablesDelegate

val Node.hcTiles get() = hcConstants + hcVariables

private val accumHCConstantsDelegate = IntFeature(AHCC)

var Node.accumHCConstants by accumHCConstantsDelegate

private val accumHCVariablesDelegate = IntFeature(AHCV)

var Node.accumHCVariables by accumHCVariablesDelegate

private val numTableCellsDelegate = field(Node::calcNumTableCells)

val Node.numTableCells: Int by numTableCellsDelegate

/**
 * Sort key whose largest term is the best element's centerY band, weighted by 100. The node's own
 * centerY band comes next, and x scaled by 0.01 acts as a small tiebreak. Ordering by it runs
 * roughly top to bottom by band, then left to right.
 */
val Node.geoOrder get() = 100*(bestElement.centerY / 10) + 1 + centerY/10 + x/10*0.01

val Node.alignedX get() = alignX(x)

val Node.alignedY get() = alignY(y)

/**
 * The midpoint is taken as a Float so that a half-pixel centre is kept until snapping.
 */
val Node.alignedCenterX get() = alignX((x + x2)/2f)

val Node.alignedCenterY get() = alignY((y + y2)/2f)

val Node.alignedX2 get() = alignX(x2)

val Node.alignedY2 get() = alignY(y2)

val Node.alignedLeft get() = alignX(left)

val Node.alignedRight get() = alignX(right)

val Node.alignedTop get() = alignY(top)

val Node.alignedBottom get() = alignY(bottom)

val Node.numTiles get() = numTextNodes + numImages

/**
 * The 1.0 added to the area keeps zero-area nodes from dividing by zero, and the ratio is scaled
 * by `unitArea`. For example, 200 chars, area 9999 and unitArea 10000 give 200 / 10000 × 10000 =
 * 200.
 */
val Node.textDensity: Double get() = 1.0 * numChars / (1.0 + area) * ownerDocument.unitArea

val Node.imageDensity: Double get() = 1.0 * numImages / (1.0 + area) * ownerDocument.unitArea

val Node.tileDensity: Double get() = 1.0 * numTiles / (1.0 + area) * ownerDocument.unitArea

/**
 * Double division does not throw, so a node with no text nodes yields NaN (0/0) or Infinity rather
 * than an exception.
 */
val Node.constTextRate: Double get() = 1.0 * numConstTextNodes / numTextNodes

/**
 * Inverse-document-frequency style score, ln(n / (1 + n·tdf)). With n = 100 and tdf = 0.01 the
 * result is ln(100 / 2) = ln 50 ≈ 3.91, while tdf = 1 gives ln(100 / 101), slightly negative.
 */
val Node.textIDF: Double get() {
    val n = ownerDocument.corpusSize
    return Math.log(1.0 * n / (1 + n * textDocFrequency))
}

/**
 * `Precision.equals` without a tolerance compares within one ulp, so only a frequency of
 * effectively exactly 1.0 counts as constant.
 */
val Node.isLocallyConstant get() = Precision.equals(textDocFrequency, 1.0)

val Node.maybeLocallyConstant get() = textDocFrequency >= 0.6

/**
 * A missing sibling yields null, which is not `true`, so nodes at either end of their parent never
 * surround a constant; `hasConstantSibling` needs only one side.
 */
val Node.surroundsConstant get() = previousSibling()?.isLocallyConstant == true && nextSibling()?.isLocallyConstant == true

val Node.hasConstantSibling get() = previousSibling()?.isLocallyConstant == true || nextSibling()?.isLocallyConstant == true

private val bestFrameDelegate = field(Node::calcBestFrame)

val Node.bestFrame: Element? by bestFrameDelegate

private val estimatedTopDelegate = field(Node::calcEstimatedTop)

val Node.estimatedTop: Int by estimatedTopDelegate

private val estimatedLeftDelegate = field(Node::calcEstimatedLeft)

val Node.estimatedLeft: Int by estimatedLeftDelegate

private val estimatedWidthDelegate = field(Node::calcEstimatedWidth)

val Node.estimatedWidth: Int by estimatedWidthDelegate

private val estimatedHeightDelegate = field(Node::calcEstimatedHeight)

val Node.estimatedHeight: Int by estimatedHeightDelegate

val Node.estimatedArea: Int get() = estimatedWidth * estimatedHeight

val Node.estimatedSqrtArea get() = FastMath.sqrt(1.0 * estimatedArea).toInt()

private val navigateComponentDelegate = NullableMapField<NavigateComponent>()

var Node.navigateComponent: NavigateComponent? by navigateComponentDelegate

val Node.isNavigate get() = navigateComponent != null

private val ownerComponentDelegate = NullableMapField<Element>()

var Node.ownerComponent: Element? by ownerComponentDelegate

private val componentIdDelegate = field { 0 }

var Node.componentId: Int by componentIdDelegate

private val numComponentsDelegate = field { 0 }

var Node.numComponents: Int by numComponentsDelegate

/**
 * -1 marks a node with no prediction; `isGrouped` treats any value of 0 or more as a group
 * assignment.
 */
private val predictionDelegate = field { -1 }

var Node.prediction: Int by predictionDelegate

val Node.isGrouped get() = prediction >= 0

/**
 * White doubles as "no colour", so a node explicitly set to white reads as not coloured.
 */
private val colorDelegate = field { Color.WHITE }

var Node.color by colorDelegate

val Node.isColored get() = color != Color.WHITE

/**
 * Computed by `calculatePath` but writable, so an assigned path replaces the computed one for
 * `relativePath` and `pseudoLabel`.
 */
private val pathDelegate = field(Node::calculatePath)

var Node.path: NodePath by pathDelegate

val Node.relativePath get() = path.path

val Node.pseudoLabel: String get() = relativePath

/**
 * The index of the screen where the node is located in [1, N].
 * */
val Node.nthScreen: Int get() = 1 + (top / ownerDocument.viewPort.height)

private val centroidDistanceDelegate = field(Node::calcCentroidDistance)

val Node.centroidDistance: Double by centroidDistanceDelegate

// horizontal distance between the node's center and the screen's center line
private val midlineDistanceDelegate = field { abs(it.rectangle.centerX - it.ownerDocument.screenCenter.x).toInt() }

val Node.midlineDistance: Int by midlineDistanceDelegate

private val sqrtAreaDelegate = field(Node::calcSqrtArea)

val Node.sqrtArea: Double by sqrtAreaDelegate

private val focusedRectDelegate = field(Node::calcFocusedRect)

val Node.focusedRect: Rectangle by focusedRectDelegate

private val focusedAreaRateDelegate = field(Node::calcFocusedAreaRate)

val Node.focusedAreaRate: Double by focusedAreaRateDelegate

private val focusedAreaSimDelegate = field(Node::calcFocusedAreaSim)

val Node.focusedAreaSim: Double by focusedAreaSimDelegate

private val childrenSummaryDelegate = field(Node::calcChildrenSummary)

var Node.childrenSummary: MultivariateSummaryStatistics by childrenSummaryDelegate

val Node.childrenMean get() = childrenSummary.mean

val Node.childrenStd get() = childrenSummary.standardDeviation

private val childrenWidthsDelegate = field(Node::calcChildrenWidths)

var Node.childrenWidths: Frequency<Int> by childrenWidthsDelegate

private val childrenHeightsDelegate = field(Node::calcChildrenHeights)

var Node.childrenHeights: Frequency<Int> by childrenHeightsDelegate

private val childrenAreasDelegate = field(Node::calcChildrenAreas)

var Node.childrenAreas: Frequency<Int> by childrenAreasDelegate

/**
 * Snaps x + w/2 to the nearest multiple of w, which is not plain rounding of x. With w = 10, x =
 * 29 gives 3.4 → 30, x = 30 gives 3.5 → 40, and x = 34 gives 3.9 → 40. `alignX`/`alignY` below
 * round x/w directly.
 */
fun Node.alignTo(x: Float, w: Double) = (Math.round((x + w / 2) / w) * w).toInt()

fun Node.alignTo(x: Int, w: Double) = alignTo(x.toFloat(), w)

/**
 * The `require` guard makes a document without a positive grid width throw
 * `IllegalArgumentException`, naming the base URI. With w = 10, x = 37 gives 3.7 → 4 → 40, and a
 * tie such as 35 rounds up to 40.
 */
fun Node.alignX(x: Float): Int {
    val w = ownerDocument.grid.width
    require(w > 0) { "Grid width should positive $w | ${baseUri()}" }
    return ((x / w).roundToInt() * w).toInt()
}

fun Node.alignX(x: Int): Int {
    return alignX(x.toFloat())
}

/**
 * Same snapping as `alignX`, but using the grid height and the same positive-size precondition.
 */
fun Node.alignY(y: Float): Int {
    val h = ownerDocument.grid.height
    require(h > 0) { "Grid height should positive $h | ${baseUri()}" }
    return ((y / h).roundToInt() * h).toInt()
}

fun Node.alignY(y: Int): Int {
    return alignY(y.toFloat())
}

/**
 * `Rectangle.intersection` returns a rectangle with negative width or height when the node lies
 * outside the focused view, so downstream area code receives that shape rather than an empty one.
 */
fun Node.calcFocusedRect(): Rectangle {
    return rectangle.intersection(ownerDocument.focusedView)
}

/**
 * Fraction of the focused view covered by the node, as a ratio of `getArea` values. If `getArea`
 * is width × height, a 500×325 overlap gives 162500 / 650000 = 0.25.
 */
fun Node.calcFocusedAreaRate(): Double {
    val a = getArea(focusedRect)
    val b = getArea(ownerDocument.focusedView)
    return 1.0 * a / b
}

/**
 * Similarity between the node's clipped rectangle and the whole focused view, delegated to the
 * geometric `sim` helper.
 */
fun Node.calcFocusedAreaSim(): Double {
    return sim(focusedRect, ownerDocument.focusedView)
}

/**
 * Averages the distances from the (x, y) corner and the (x2, y2) corner to the screen centre. With
 * the centre at (683, 474) and corners at (583, 374) and (783, 574), each distance is about 141.4,
 * so the result is 141.4. A node centred on the screen therefore still scores half its diagonal.
 */
fun Node.calcCentroidDistance(): Double {
    val center = ownerDocument.screenCenter
    val d1: Double
    var dx = x - center.x.toDouble()
    var dy = y - center.y.toDouble()
    d1 = FastMath.sqrt(dx * dx + dy * dy)
    val d2: Double
    dx = x2 - center.x.toDouble()
    dy = y2 - center.y.toDouble()
    d2 = FastMath.sqrt(dx * dx + dy * dy)
    return (d1 + d2) / 2
}

/**
 * Compares only the two nodes' bounding rectangles.
 */
fun Node.testAlignment(other: Node): AlignType = testAlignment(rectangle, other.rectangle)

/**
 * Supports a trailing " > n:eq(i)" step that picks the i-th child node, text nodes included, of
 * each element that the rest of the selector matches. For example, "div.a > n:eq(2)" splits into
 * "div.a" and "(2)", so i = 2 and the third child node (zero-based) of each matched div is taken.
 * Matches with too few children are dropped.
 */
fun Node.nodeSelect(selector: String): List<Node> = selector.split(" > n:eq").let { parts ->
    if (parts.size == 1) {
        select2(parts[0])
    } else {
        val i = parts[1].trim('(', ')').toInt()
        select2(parts[0]).mapNotNull { if (it.childNodeSize() > i) it.childNode(i) else null }
    }
}

// Text nodes put the annotation on their parent, suffixed with the node's sequence
fun Node.annotateFeatures(vararg featureKeys: Int) {
    // Blank text nodes are never annotated.
    if (isBlankText) {
        return
    }

    val key = A_FEATURES
    val features = extension.features
    // Formats only the requested keys; a blank result writes nothing, so any attribute already
    // present is left unchanged.
    val value = FeatureFormatter.format(features, featureKeys.asIterable()).toString()

    if (value.isNotBlank()) {
        if (isRegularText) {
            // The sequence suffix keeps several text children of one parent from overwriting each
            // other; a text node with sequence 12 writes "a-features-12" on its parent. A node
            // with no parent is skipped.
            parent()?.attr("$key-$sequence", value)
        } else {
            attr(key, value)
        }
    }
}

/**
 * Same flow as `annotateFeatures`, but it formats named variables and writes them under the
 * "a-variables" key, suffixed by sequence for text nodes.
 */
fun Node.annotateVariables(vararg names: String) {
    if (isBlankText) {
        return
    }

    val key = A_VARIABLES
    val variables = extension.variables
    val value = FeatureFormatter.format(variables, names.toList()).toString()

    if (value.isNotBlank()) {
        if (isRegularText) {
            parent()?.attr("$key-$sequence", value)
        } else {
            attr(key, value)
        }
    }
}
