/*
 * Holds the command-line options of a harvest run, read by JCommander from the @Parameter fields,
 * on top of the load options inherited from LoadOptions. The defaults come from the companion
 * instance UNSAFE, and DEFAULT_PARAMS records the value of each of its declared fields by name.
 * isDefault compares a field with that record. getModifiedParams and getModifiedOptions use
 * reflection to gather the annotated fields that differ from it. toString writes those as a
 * command line, and cloneOptions, clone and createItemOptions make copies by parsing that line
 * again. UNSAFE must exist before DEFAULT_PARAMS, so while UNSAFE parses, every option counts as
 * default.
 */
package ai.torrovo.scent.dom

import ai.torrovo.pulsar.common.config.Params
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.dom.features.defined.A
import ai.torrovo.pulsar.dom.features.defined.C
import ai.torrovo.pulsar.dom.features.defined.DNS
import ai.torrovo.pulsar.dom.features.defined.IMG
import ai.torrovo.scent.dom.features.defined.AHCC
import ai.torrovo.scent.dom.features.defined.AHCV
import ai.torrovo.scent.dom.features.defined.AIMG
import ai.torrovo.scent.dom.features.defined.AVCC
import ai.torrovo.scent.dom.features.defined.AVCV
import ai.torrovo.scent.dom.features.defined.HCC
import ai.torrovo.scent.dom.features.defined.HCV
import ai.torrovo.scent.dom.features.defined.MIMG
import ai.torrovo.scent.dom.features.defined.TDF
import ai.torrovo.scent.dom.features.defined.VCC
import ai.torrovo.scent.dom.features.defined.VCV
import ai.torrovo.pulsar.skeleton.common.options.DimensionConverter
import ai.torrovo.pulsar.skeleton.common.options.IntRangeConverter
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.common.options.PulsarOptions
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.event.impl.DefaultPageEventHandlers
import ai.torrovo.scent.common.options.CellType
import ai.torrovo.scent.common.options.CellTypeConverter
import com.beust.jcommander.Parameter
import java.awt.Dimension
import kotlin.ranges.IntRange
import org.apache.commons.math3.ml.distance.EuclideanDistance

/**
 * The two event handler arguments each default to a new DefaultPageEventHandlers, so an instance
 * built without them gets its own handlers.
 */
class HarvestOptions(
        args: Array<String>,
        conf: VolatileConfig,
        rawEvent: PageEventHandlers? = DefaultPageEventHandlers(),
        rawItemEvent: PageEventHandlers? = DefaultPageEventHandlers()
) : LoadOptions(args, conf, rawEvent, rawItemEvent) {

    @Parameter(names = ["-projectId", "--project-id"],
            description = "The harvest project id")
    var projectId = "p0"
    @Parameter(names = ["-maxCorpusSize", "--max-corpus-size"],
            description = "The max size of corpus for clustering algorithm")
    var maxCorpusSize = 200
    @Parameter(names = ["-lag", "-loadAnchorGroup", "--load-anchor-group"],
            description = "Load previous saved anchor group")
    var loadAnchorGroup = false
    @Parameter(names = ["-mla", "-maxLoadedAnchors", "--max-loaded-anchors"],
            description = "Load maximium anchors from previous saved anchor group")
    var maxLoadedAnchors = 40
    @Parameter(names = ["-ts", "-trustSamples", "--trust-samples"],
            description = "Trust all samples, do not perform cleaning algorithms")
    var trustSamples = false
    @Parameter(names = ["-c", "-component", "-componentSelectors", "--component-selectors"],
            description = "Component selectors")
    /**
     * A list option that can be given more than once. toString writes each distinct entry as its
     * own -componentSelectors argument, so every entry survives a round trip through cloneOptions.
     */
    var componentSelectors = ArrayList<String>()
    @Parameter(names = ["-ns", "-nScreens", "--n-screens"],
            description = "Take components at only the first n screens")
    var nScreens = 2
    @Parameter(names = ["-dshc", "-disableHarvestCache", "--disable-harvest-cache"],
            description = "Do not get harvest result from cache")
    var disableHarvestCache = false
    @Parameter(names = ["-img", "-showImage", "--show-image"],
            description = "Show images")
    var showImage = false
    @Parameter(names = ["-nst", "-noSubTable", "--no-sub-table"],
            description = "Do not show sub tables")
    var noSubTable = false
    @Parameter(names = ["-autoPartition", "--auto-partition"],
            description = "Partition a page into components automatically, always true if componentSelectors is empty")
    var autoPartition = false
    @Parameter(names = ["-minPointRecall", "--min-point-recall"],
            description = "Keep clusters who's point precision no less than the minimum")
    /**
     * The annotation does not list the field name as an option, so this option is keyed by its
     * first name, -minPointRecall, in getModifiedParams.
     */
    var minimumPointRecall = 0.6
    @Parameter(names = ["-minPrecision", "--min-precision"],
            description = "Keep clusters who's precision no less than the minimum")
    var minimumPrecision = 0.0
    @Parameter(names = ["-minRecall", "--min-recall"],
            description = "Keep clusters who's recall no less than the minimum")
    var minimumRecall = 0.0
    @Parameter(names = ["-fineF1Rate", "--fine-f1-rate"],
            description = "A cluster is fine if f1 >= fineF1Rate")
    var fineF1Rate = 0.8
    @Parameter(
            names = ["-maximumRegularTextNodeDensity"],
            description = "If the area is too dense, there are hidden text nodes")
    var maximumRegularTextNodeDensity = 200
    @Parameter(
            names = ["-navigateImageFrameWidthRange"],
            converter = IntRangeConverter::class
    )
    /**
     * The text form of the range is defined by IntRangeConverter. IntRange compares by its bounds,
     * so isDefault sees any range from 150 to 400 as default.
     */
    var navigateImageFrameWidthRange = IntRange(150, 400)
    @Parameter(
            names = ["-navigateImageFrameHeightRange"],
            converter = IntRangeConverter::class
    )
    var navigateImageFrameHeightRange = IntRange(150, 400)
    @Parameter(
            names = ["-navigateImageFrameAnchorNumberRange"],
            converter = IntRangeConverter::class
    )
    var navigateImageFrameAnchorNumberRange = IntRange(1, 10)
    @Parameter(
            names = ["-navigateImageFrameImageNumberRange"],
            converter = IntRangeConverter::class
    )
    var navigateImageFrameImageNumberRange = IntRange(1, 3)
    @Parameter(
            names = ["-bigImageDimension"],
            converter = DimensionConverter::class
    )
    /**
     * Dimension compares by width and height, so a parsed 280 by 280 counts as default.
     */
    var bigImageDimension = Dimension(280, 280)
    @Parameter(
            names = ["-minimumHugeLeafNodeDimension"]
    )
    var minimumHugeLeafNodeDimension = 200.0
    @Parameter(
            names = ["-minimumComponentWidthPercentile"],
            description = "Percentile related to body width"
    )
    var minimumComponentWidthPercentile = 0.25
    @Parameter(
            names = ["-maximumComponentHeightPercentile"]
    )
    var maximumComponentHeightPercentile = 0.5
    @Parameter(
            names = ["-minimumComponentTileDensity"],
            description = "Minimum text density of a component"
    )
    var minimumComponentTileDensity = 10
    @Parameter(
            names = ["-minimumVerticalCollinearTextNodes"]
    )
    var minimumVerticalCollinearTextNodes = 3
    @Parameter(
            names = ["-minimumPseudoConstantTextNodeRate"]
    )
    var minimumPseudoConstantTextNodeRate = 0.85
    @Parameter(
            names = ["-minimumTextNodesInPseudoConstantTextBlock"]
    )
    var minimumTextNodesInPseudoConstantTextBlock = 4

    @Parameter(names = ["-nGram", "--n-gram"],
            description = "N-gram to encode DOM nodes")
    var nGram = 4
    @Parameter(names = ["-searchParameterSpace", "--search-parameter-space"],
            description = "Search parameter space when doing ML")
    var searchParameterSpace = false
    @Parameter(names = ["-allowOutliers", "--allow-outliers"],
            description = "Do not remove outliers in each cluster if true")
    var allowOutliers = true
    @Parameter(names = ["-pcaRate", "--pca-rate"],
            description = "Apply PCA to reduce dimensions if pcaRate in (0, 1)")
    /**
     * The default 1.0 lies outside the open interval (0, 1) named in the description.
     */
    var pcaRate = 1.0
    @Parameter(names = ["-polysemous"],
            description = "Allow page table cells to have multiple values")
    var polysemous = false

    @Parameter(names = ["-minimumColumnCount", "--min-column-count"],
            description = "Keep tables who has no less than the minimum columns")
    var minimumColumnCount = 3
    @Parameter(names = ["-ct", "-cellType", "--cell-type"],
            description = "The cell type of generated tables", converter = CellTypeConverter::class)
    var cellType = CellType.AUTO

    @Parameter(names = ["-showTip", "--show-tip"],
            description = "Show Tips")
    var showTip = false
    @Parameter(names = ["-showCombinedTable", "--show-combined-table"],
            description = "Show combined table")
    var showCombinedTable = false

    @Parameter(names = ["-vj", "-verboseJson", "--verbose-json"],
            description = "Show json with more metadata")
    var verboseJson = false

    @Parameter(names = ["-diagnose"], description = "Generate diagnosis information if enabled")
    var diagnose = false
    @Parameter(names = ["-draw"], description = "Draw harvest result")
    var draw = false
    @Parameter(names = ["-nVerbose"], description = "Talk more about N random documents if diagnose enabled")
    var nVerbose = 3

    val data = mutableMapOf<String, Any?>()
    var scanMinimumContentSize = 3000
    var measure = EuclideanDistance()
    var displayFeatures = intArrayOf()
    var displayVariables = arrayOf<String>()

    /**
     * Runs for every instance, including UNSAFE, so displayFeatures holds these fifteen feature
     * constants unless a caller assigns it later.
     */
    init {
        displayFeatures = intArrayOf(
                C, IMG, MIMG, A, AIMG,
                VCC, VCV, AVCC, AVCV,
                HCC, HCV, AHCC, AHCV,
                TDF, DNS
        )

        displayVariables = arrayOf("td", "tnd", "tld", "vcol", "hcol")
    }

    /**
     * Splits one argument string with PulsarOptions.split and leaves the event handlers at their
     * defaults.
     */
    protected constructor(args: String, conf: VolatileConfig): this(PulsarOptions.split(args), conf)

    /**
     * Passes the same conf, rawEvent and rawItemEvent references from the given options into the
     * primary constructor; only the argument string is new.
     */
    protected constructor(args: String, options: HarvestOptions): this(PulsarOptions.split(args),
            options.conf, options.rawEvent, options.rawItemEvent)

    /**
     * Create the options for items from a copy of these options.
     * */
    override fun createItemOptions(): HarvestOptions {
        // The copy comes from reparsing toString(), and itemOptions2MajorOptions is applied to
        // that copy rather than to this object.
        val itemOptions = cloneOptions()
        itemOptions.itemOptions2MajorOptions()
        return itemOptions
    }

    /**
     * Pairs the harvest options that differ from their defaults with the modified params of
     * LoadOptions. Unlike getModifiedOptions, the keys here are option names, because toString
     * turns these params back into a command line.
     */
    override fun getModifiedParams(): Params {
        // Pads each key to 40 characters, right-aligned. toString collapses this padding again.
        val rowFormat = "%40s: %s"

        // Only fields annotated with @Parameter and holding non-default values are kept. Each key
        // is "-" plus the field name if that is one of the annotation's option names, else the
        // first option name (e.g. -minPointRecall for minimumPointRecall).
        val fields = HarvestOptions::class.java.declaredFields
                .asSequence()
                .filter { field -> field.annotations.any { it is Parameter } }
                .filterNot { isDefault(it.name) }
                .toList()

        // Kotlin properties are stored in private backing fields, so reflective reads need access
        // switched on first.
        fields.forEach { it.isAccessible = true }

        val params = fields
                .filter { it.get(this) != null }
                .associate { f -> f.getAnnotation(Parameter::class.java).names.let { ns -> ns.firstOrNull { it == "-" + f.name } ?: ns.first() } to f.get(this) }

        return Params.of(params).withRowFormat(rowFormat).merge(super.getModifiedParams())
    }

    /**
     * Uses the same selection as getModifiedParams but keys entries by field name, e.g.
     * minimumPointRecall rather than -minPointRecall. Entries from LoadOptions are put in last, so
     * on a clash of keys they replace the harvest values.
     */
    override fun getModifiedOptions(): Map<String, Any?> {

        val fields = HarvestOptions::class.java.declaredFields
                .asSequence()
                .filter { field -> field.annotations.any { it is Parameter } }
                .filterNot { isDefault(it.name) }
                .toList()

        fields.forEach { it.isAccessible = true }

        return fields.filter { it.get(this) != null }
                .associateTo(HashMap()) { it.name to it.get(this) }.apply { putAll(super.getModifiedOptions()) }
    }

    /**
     * Takes an option name in the form of a field name. Names that LoadOptions reports as default
     * return true at once.
     */
    override fun isDefault(option: String): Boolean {
        if (super.isDefault(option)) {
            return true
        }

        // Only fields declared in this class are searched, so a name that is neither default in
        // LoadOptions nor a field here returns false.
        val field = HarvestOptions::class.java.declaredFields.find { it.name == option } ?: return false

        field.isAccessible = true
        val value = field[this]
        // A null value counts as modified, but both getModified methods drop null values anyway.
        if (value == null) {
            return false
        }

        // The comparison uses equals. ArrayList, IntRange and Dimension compare by content, so an
        // empty selector list or IntRange(150, 400) counts as default. While UNSAFE is being made
        // (its parse prints the options) the defaults are not there yet: every option is default.
        val defaults: Map<String, Any?>? = DEFAULT_PARAMS
        return value == (defaults ?: return true)[option]
    }

    /**
     * Produces the copy by turning this object into its command line and parsing it with this
     * object as the template, so conf and the event handlers are shared. Example: if only nScreens
     * is 3, the line holds -nScreens 3 plus any modified LoadOptions params.
     */
    fun cloneOptions(): HarvestOptions {
        return parse(toString(), this)
    }

    override fun toString(): String {
        val params = getModifiedParams()
        // Making a set first drops duplicate selectors before they are appended.
        val cs = componentSelectors.toSet()
        if (cs.isNotEmpty()) {
            // user defined selectors are appended one by one below
            params.remove("-componentSelectors")
        }

        // Sorting after distinct gives a stable order of arguments for the same options. The regex
        // then turns the row padding and any line breaks into single spaces.
        var str = params
                .distinct()
                .sorted()
                .withCmdLineStyle(true)
                .withKVDelimiter(" ")
                .withDistinctBooleanParams(arity1BooleanParams)
                .formatAsLine()
                .replace(Regex("\\s+"), " ")

        cs.forEach { s -> str += " -componentSelectors $s" }

        return str.trim()
    }

    /**
     * Delegates to cloneOptions, so the copy is a HarvestOptions even though the declared return
     * type is LoadOptions.
     */
    override fun clone(): LoadOptions {
        return cloneOptions()
    }

    companion object {
        /**
         * Must be declared first, because the companion properties below read from it; its own
         * parse therefore sees DEFAULT_PARAMS still null.
         */
        val UNSAFE = create(VolatileConfig.UNSAFE)

        /**
         * Maps each name from declaredFields, annotated or not, to the value read with UNSAFE as
         * the receiver.
         */
        val DEFAULT_PARAMS = HarvestOptions::class.java.declaredFields.associate { it.name to it[UNSAFE] }

        val OPTION_NAMES = HarvestOptions::class.java.declaredFields
                .flatMap { it.annotations.toList() }
                .filterIsInstance<Parameter>()
                .flatMap { it.names.toList() }
        val DEFAULT_ARGS_MAP = UNSAFE.toArgsMap()

        /**
         * Builds one help row per annotated field: the option names joined with commas, the simple
         * type name, the default value as text and the description. For example,
         * kotlin.ranges.IntRange is shown as IntRange, and a primitive such as int stays int.
         */
        val helpList: List<List<String>>
            get() {
                val annotations = HarvestOptions::class.java.declaredFields
                        .mapNotNull { field -> (field.annotations.firstOrNull { it is Parameter } as? Parameter)?.let { it to field } }
                return annotations.map { (parameter, field) ->
                    listOf(
                            parameter.names.joinToString { it },
                            field.type.typeName.substringAfterLast("."),
                            DEFAULT_PARAMS[field.name].toString(),
                            parameter.description)
                }
            }

        /**
         * Parses an empty argument array, so every option keeps its initial value.
         */
        fun create(conf: VolatileConfig): HarvestOptions {
            return HarvestOptions(arrayOf(), conf).apply { parse() }
        }

        /**
         * Splits the string with PulsarOptions.split and parses it against the given conf, using
         * new default event handlers.
         */
        fun parse(args: String, conf: VolatileConfig): HarvestOptions {
            return HarvestOptions(PulsarOptions.split(args), conf).apply { parse() }
        }

        fun parse(args: String, options: HarvestOptions): HarvestOptions {
            return HarvestOptions(args, options).apply { parse() }
        }

        /**
         * Writes o1 and then o2 into one argument string and parses it with o2's conf. The
         * selectors of both become repeated -componentSelectors arguments in that string.
         */
        fun merge(o1: HarvestOptions, o2: HarvestOptions): HarvestOptions {
            return parse("$o1 $o2", o2.conf)
        }
    }
}
