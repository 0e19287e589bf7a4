/*
 * Finds the element most likely to be the page title by comparing element text with potential
 * titles taken from the document's HTML title, then stores the winner as a labelled fragment.
 * locateTo first re-checks any candidate given to the secondary constructor, then scores every h1
 * and h2, and walks the body with CandidateFounder only when no heading qualifies. Scores are keys
 * of a TreeMap in reverse order, so the first entry is the best candidate and equal scores replace
 * each other. timeCost is shared by scoring and the walker, so one slow similarity check halts
 * later scoring.
 */
package ai.torrovo.scent.segment

import ai.torrovo.pulsar.common.FuzzyProbability
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.math.vectors.get
import ai.torrovo.pulsar.dom.DocumentFragment
import ai.torrovo.pulsar.dom.DocumentFragments
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.features.defined.A
import ai.torrovo.pulsar.dom.features.defined.CH
import ai.torrovo.pulsar.dom.features.defined.IMG
import ai.torrovo.pulsar.dom.features.defined.SEQ
import ai.torrovo.pulsar.dom.features.defined.TN
import ai.torrovo.pulsar.dom.features.defined.TOP
import ai.torrovo.pulsar.dom.nodes.node.ext.sequence
import ai.torrovo.pulsar.dom.nodes.node.ext.uniqueName
import ai.torrovo.pulsar.dom.select.ElementTraversor
import ai.torrovo.pulsar.dom.select.ElementVisitor
import ai.torrovo.scent.dom.features.defined.D
import ai.torrovo.scent.dom.features.defined.OCH
import ai.torrovo.scent.dom.features.defined.SEP
import ai.torrovo.scent.feature.BlockFeature
import ai.torrovo.scent.feature.statistics.BlockStatFeature
import ai.torrovo.scent.feature.words.blackwhite.EntityNameFeature
import ai.torrovo.scent.feature.words.blackwhite.HtmlTitleFeature
import com.google.common.collect.Lists
import org.jsoup.nodes.Element
import java.util.Collections
import java.util.TreeMap

/**
 * Locate the title
 * */
@Deprecated("Better semantic approach is required")
class TitleLocator(conf: ImmutableConfig) : BlockLocator(conf) {

    /**
     * Resolved through featureFactory on first access; entityNameFeature supplies the black words
     * and the similarity measure used by scoring.
     */
    val htmlTitleFeature: HtmlTitleFeature by lazy {
        featureFactory.load(HtmlTitleFeature::class, BlockFeature.Phase.ALL, BlockFeature.Phase.SEGMENT)
    }
    val entityNameFeature: EntityNameFeature by lazy {
        featureFactory.load(EntityNameFeature::class, BlockFeature.Phase.ALL, BlockFeature.Phase.SEGMENT)
    }
    val blockStatFeature: BlockStatFeature by lazy {
        featureFactory.load(BlockStatFeature::class, BlockFeature.Phase.CLASSIFY)
    }

    /**
     * Rebuilt from doc.title at the start of each locateTo; getSimilarity compares against this
     * set, so it must be set before any element is scored.
     */
    private var potentialTitles: Set<String> = LinkedHashSet()

    /**
     * All the candidates
     * */
    private val candiates = TreeMap<Double, Element>(Collections.reverseOrder())

    /**
     * Holds a start timestamp while similarity is measured and the elapsed milliseconds
     * afterwards; a value above 1000 makes getScore10 return 0 and stops the walker, and nothing
     * in this class resets it.
     */
    private var timeCost = 0L

    /**
     * Replaced by the document passed to locateTo; toReport and getScore10 read from it, so they
     * reflect the last located document.
     */
    private var doc = FeaturedDocument.createShell("http://example.com")

    /**
     * Takes the first entry, which is the highest score because of the reverse ordering, and
     * records that raw score as the clue, e.g. 9.9 for a heading whose similarity gave 7.5 before
     * multipliers; with no candidates an empty fragment is returned.
     */
    private val result: DocumentFragment
        get() {
            if (candiates.isEmpty()) {
                return DocumentFragment()
            }

            val eleTitle = candiates.firstEntry()
            val result = DocumentFragment(eleTitle.value)
            result.addLabel(label)
            result.clues[label] = eleTitle.key.toDouble()
            return result
        }

    /**
     * The seeded element gets the VERY_LIKELY floor as its key, but it is only re-scored and kept
     * when locateTo runs.
     */
    constructor(candidate: Element?, doc: FeaturedDocument, conf: ImmutableConfig) : this(conf) {
        if (candidate != null) {
            candiates[FuzzyProbability.VERY_LIKELY.floor()] = candidate
        }
    }

    override fun locateTo(doc: FeaturedDocument, fragments: DocumentFragments) {
        this.doc = doc
        this.potentialTitles = htmlTitleFeature.getPotentialTitles(doc.title)

        // already found title
        if (!candiates.isEmpty()) {
            val ele = candiates.firstEntry().value
            // The seeded element is kept only if its own score, scaled to 0..1, reaches very
            // likely, which is stricter than the maybe test used for new candidates.
            if (checkCandidate(ele)) {
                fragments.put(result.baseSequence, result)
            }
        }

        // Clearing drops the seeded entry so the heading pass starts from nothing.
        this.candiates.clear()
        doc.select("h1,h2").forEach { ele ->
            val score = getScore(ele)
            // Scores run on a 0..10 scale before multipliers, so dividing by 10 gives a
            // probability; with multipliers a score can pass 10, e.g. 10 * 1.2 * 1.1 = 13.2.
            if (FuzzyProbability.maybe(score / 10)) {
                candiates.put(score, ele)
            }
        }

        if (candiates.isEmpty()) {
            log.debug("Deep locate title")
            // The deep walk runs only when no h1 or h2 qualified, keeping the costlier traversal
            // as a fallback.
            ElementTraversor.traverse(CandidateFounder(doc), doc.body)
        }

        // Called even when nothing was found, in which case an empty fragment is stored.
        fragments.put(result.baseSequence, result)
    }

    override fun toReport(prefix: String, postfix: String): String {
        val sb = StringBuilder()
        val h1 = doc.select("h1, h2, h3").joinToString(",\t\t") { it.text() }

        // @formatter:off
        sb .append("Title Locator Report : \n")
            .append("\tHtml Title Feature : ${htmlTitleFeature.report()}\n")
            .append("\tEntity Name Feature : ${entityNameFeature.report()}\n")
            .append("\tPotential Titles : $potentialTitles\n")
            .append("\tH tags : $h1\n")
            .append("\tCandidates : $candiates\n")
            .append("\n---------------------------------")
        // @formatter:on

        for (key in arrayOf("h1", "h2")) {
            // Scoring here also updates timeCost, so producing a report can affect later scoring.
            val e = doc.select(key).first()
            if (e != null) {
                sb.append("\n\t : $key - ${e.extension.features} score : ${getScore(e)}")
            }
        }

        return sb.toString()
    }

    private fun checkCandidate(ele: Element): Boolean {
        val score = getScore(ele)
        return FuzzyProbability.veryLikely(score / 10)
    }

    private fun getScore(ele: Element): Double {
        return getScore10(ele)
    }

    /**
     * A null element scores 0, as does any element that fails a feature filter, contains a black
     * word, or has low similarity.
     */
    private fun getScore10(ele: Element?): Double {
        ele ?: return .0

        val ef = ele.extension.features
        val seq = ef.get(SEQ)
        val a = ef.get(A)
        val img = ef.get(IMG)
        val ch = ef.get(CH)
        val tb = ef.get(TN)
        val sep = ef.get(SEP)
        val d = doc.body.extension.features.get(D)

        // Rejects elements whose CH is at most 4 or at least 300, whose TN is at least 10, or
        // whose A is at least 5.
        if (ch <= 4 || ch >= 300 || tb >= 10 || a >= 5) {
            if (log.isDebugEnabled) {
                log.debug("break 1" + ele.extension.features)
            }
            return .0
        }

        if (img > 0 || sep >= 5) {
            if (log.isDebugEnabled) {
                log.debug("break 2 " + ele.extension.features)
            }
            return .0
        }

        // Once any earlier similarity check took over a second, every later element scores 0.
        if (timeCost > 1000) {
            if (log.isDebugEnabled) {
                log.debug("timeCost : $timeCost")
            }
            return .0
        }

        var score = .0

        val text = ele.text()
        // A match is a plain substring test, so a black word anywhere in the text rejects the
        // element.
        for (blackWord in entityNameFeature.blackWords) {
            if (text.contains(blackWord)) {
                if (log.isDebugEnabled) {
                    log.debug("break 5 " + ele.uniqueName + "\t" + ele.extension.features)
                }
                return .0
            }
        }

        if (text.contains("首页")) {
            score -= 4.0
        }

        // Brackets only the similarity call, the one step whose cost grows with the number of
        // potential titles.
        timeCost = System.currentTimeMillis()
        val sim = getSimilarity(ele)
        timeCost = System.currentTimeMillis() - timeCost
        if (timeCost > 1000) {
            log.warn("Too much time to evaluate similarity, Element : " + ele.uniqueName)
            log.warn(toReport())
        }

        // Similarity below the MAYBE floor rejects the element before any multiplier applies.
        if (sim < FuzzyProbability.MAYBE.floor()) {
            if (log.isDebugEnabled) {
                log.debug("break 3" + ele.extension.features)
            }
            return .0
        }

        // Example: similarity 0.75 gives 7.5; an h1 becomes 9.0, and with a non-empty id 9.9; an
        // h5 with similarity 0.75 gives 6.0.
        score = sim * 10


        val tmp1 = Lists.newArrayList("h1", "h2")
        if (tmp1.contains(ele.tagName())) {
            score *= 1.2
        }
        if (ele.id().isNotEmpty()) {
            score *= 1.1
        }
        val tmp2 = Lists.newArrayList("h4", "h5", "h6")
        if (tmp2.contains(ele.tagName())) {
            score *= 0.8
        }

        return score
    }

    /**
     * Returns the better of two matches: the full text, and the element's own text, which is tried
     * only when descendants add text.
     */
    private fun getSimilarity(ele: Element): Double {
        var sim = .0
        var sim2 = .0
        var sim3 = .0
        val name = ele.text()
        val name2 = ele.ownText()

        /*
         *  evaluate with html title
         */
        sim2 = entityNameFeature.getMaxSimilarity(name, potentialTitles)
        if (name.length > name2.length) {
            sim3 = entityNameFeature.getMaxSimilarity(name2, potentialTitles)
        }
        sim = Math.max(sim2, sim3)
        return sim
    }

    /**
     * Walks the body in document order, adding candidates as it goes and stopping early on a
     * strong match, an element too low or too far into the document, or a slow similarity check.
     */
    private inner class CandidateFounder(doc: FeaturedDocument) : ElementVisitor() {
        private val body = doc.body

        override fun head(ele: Element, depth: Int) {
            if (shouldStop(ele)) {
                stop()
                return
            }

            // div and heading elements are skipped without scoring; headings were already handled
            // by the h1/h2 pass.
            val tmp2 = Lists.newArrayList("div", "h1", "h2", "h3", "h4", "h5", "h6")
            if (tmp2.contains(ele.tagName())) {
                return
            }

            // A TOP value above 500 ends the whole walk rather than skipping one element.
            val top = ele.extension.features.get(TOP)
            if (top > 500) {
                log.debug("Position too low to find title, stop. Element : {}", ele.uniqueName)
                stop()
                return
            }

            val score = getScore(ele)
            if (FuzzyProbability.maybe(score / 10.0)) {
                candiates.put(score, ele)
            }

            // The first very likely element ends the walk, so later elements are never scored.
            if (FuzzyProbability.veryLikely(score / 10)) {
                stop()
            }
        }

        /**
         * Checked before each element; any true result stops the traversal.
         */
        private fun shouldStop(ele: Element): Boolean {
            val och = ele.extension.features.get(OCH)
            if (och > 1000) {
                if (log.isDebugEnabled) {
                    log.debug("Tooo big text found, abort. Element : {}", ele.uniqueName)
                }
                return true
            }

            if (timeCost > 1000) {
                if (log.isDebugEnabled) {
                    log.debug("Too much time to evaluate similarity, Element : " + ele.uniqueName)
                }
                return true
            }

            val d = ele.sequence
            val r = body.extension.features.get(D)

            // Elements past two thirds of the body's D end the walk; with D of 300, a sequence
            // above 200 stops it.
            if (d > r * 0.6667) {
                if (log.isDebugEnabled) {
                    log.debug("Tooo far away from the beginning to find a title, abort. Element : {}", ele.uniqueName)
                }
                return true
            }

            // Otherwise reports whether stop() was already called, so the walk stays stopped.
            return isStopped()
        }
    }
}
