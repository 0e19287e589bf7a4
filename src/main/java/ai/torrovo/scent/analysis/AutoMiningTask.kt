package ai.torrovo.scent.analysis

import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.scent.analysis.corpus.AnalysablePageCorpus
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.dom.nodes.AnchorGroup
import kotlin.sequences.Sequence

/**
 * Create an auto mining task
 * */
class AutoMiningTask(
    val portalUrl: HNormUrl,
    val portalPage: WebPage,
    val documents: Sequence<FeaturedDocument>,
    val itemOptions: HarvestOptions
) {
    /**
     * Starts as AnchorGroup.EMPTY rather than null, so readers need no null check.
     */
    var anchorGroup = AnchorGroup.EMPTY
    internal var corpus: AnalysablePageCorpus? = null
    /**
     * Null until mining has run, during which numSamples reports 0.
     */
    var miningResult: AutoMiningResult? = null
    /**
     * The number of sample documents.
     * */
    val numSamples get() = miningResult?.size ?: 0
    /**
     * The portal url.
     * */
    val url get() = portalUrl.spec
    val configuredUrl get() = portalUrl.configuredUrl
    /**
     * Whether has a portal page.
     * */
    val hasPortal get() = !portalPage.isInternal
    /**
     * Whether the tiles layers should be drawn.
     * */
    var drawTiles = false
    /**
     * Whether the leaf elements should be drawn.
     * */
    var drawLeafElements = false
    /**
     * Whether the web components should be drawn.
     * */
    var drawComponents = false
}
