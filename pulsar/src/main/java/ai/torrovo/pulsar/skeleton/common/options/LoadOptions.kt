package ai.torrovo.pulsar.skeleton.common.options

import ai.torrovo.pulsar.common.browser.BrowserType
import ai.torrovo.pulsar.common.config.Params
import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers
import ai.torrovo.pulsar.skeleton.crawl.event.impl.DefaultPageEventHandlers
import com.beust.jcommander.Parameter
import java.lang.reflect.Field
import java.time.Duration
import java.time.Instant

/**
 * The options of a page load, given as an argument line after the url, e.g. `https://a.b/c -i 1d -parse`.
 * The options for the pages linked from a portal page (items) have their own names, like `-ii` and
 * `-itemRequireSize`; [createItemOptions] turns them into the main options of the item loads.
 */
open class LoadOptions(
    argv: Array<String>,
    val conf: VolatileConfig,
    var rawEvent: PageEventHandlers? = null,
    var rawItemEvent: PageEventHandlers? = null
) : PulsarOptions(argv) {

    @Parameter(names = ["-l", "-label", "--label"], description = "The label of the load task")
    var label = ""
    @Parameter(names = ["-taskId", "--task-id"], description = "The id of the task this load belongs to")
    var taskId = ""
    @Parameter(names = ["-taskTime", "--task-time"], description = "The time of the task this load belongs to")
    var taskTime = ""
    @Parameter(names = ["-authToken", "--auth-token"], description = "The auth token of the client")
    var authToken = ""
    @Parameter(names = ["-deadline", "--deadline"], converter = InstantConverter::class,
        description = "The task is dropped if it is not done before the deadline")
    var deadline: Instant = Instant.parse("2200-01-01T00:00:00Z")
    @Parameter(names = ["-i", "-expires", "--expires"], converter = DurationConverter::class,
        description = "A stored page older than this is fetched again, e.g. 1d, 10h, 0s")
    var expires: Duration = LoadOptionDefaults.expires
    @Parameter(names = ["-ii", "-itemExpires", "--item-expires"], converter = DurationConverter::class,
        description = "The expires of the item pages")
    var itemExpires: Duration = LoadOptionDefaults.itemExpires
    @Parameter(names = ["-refresh", "--refresh"], description = "Fetch the page whatever is stored: -i 0s -ignoreFailure")
    var refresh = false
    @Parameter(names = ["-ignoreFailure", "--ignore-failure"], description = "Fetch again a page whose last fetch failed")
    var ignoreFailure = LoadOptionDefaults.ignoreFailure
    @Parameter(names = ["-nJitRetry", "--n-jit-retry"], description = "Fetch again at once up to n times if the fetch may succeed then")
    var nJitRetry = LoadOptionDefaults.nJitRetry
    @Parameter(names = ["-ps", "-parse", "--parse"], description = "Parse the page after it is loaded")
    var parse = false
    @Parameter(names = ["-persist", "--persist"], arity = 1, description = "Store the page after it is fetched")
    var persist = true
    @Parameter(names = ["-readonly", "--readonly"], description = "Never store the page")
    var readonly = false
    @Parameter(names = ["-storeContent", "--store-content"], arity = 1, description = "Keep the content when the page is stored")
    var storeContent = true
    @Parameter(names = ["-cacheContent", "--cache-content"], arity = 1, description = "Keep the content in the page cache")
    var cacheContent = false
    @Parameter(names = ["-requireSize", "--require-size"], description = "A page smaller than this (bytes) is a failed fetch")
    var requireSize = 0
    @Parameter(names = ["-requireNotBlank", "--require-not-blank"], description = "Fetch again if this selector finds no text")
    var requireNotBlank = ""
    @Parameter(names = ["-ol", "-outLink", "-outLinkSelector", "--out-link-selector"], description = "The selector of the out links")
    var outLinkSelector = ""
    @Parameter(names = ["-tl", "-topLinks", "--top-links"], description = "Take at most this many out links")
    var topLinks = 20
    @Parameter(names = ["-itemRequireSize", "--item-require-size"], description = "The requireSize of the item pages")
    var itemRequireSize = 0
    @Parameter(names = ["-ignoreUrlQuery", "--ignore-url-query"], description = "Drop the query of the url")
    var ignoreUrlQuery = false
    @Parameter(names = ["-incognito", "-isIncognito", "--incognito"], description = "Fetch in a new private context")
    var isIncognito = false
    @Parameter(names = ["-test", "--test"], description = "The test level, 0 for no test")
    var test = LoadOptionDefaults.test
    @Parameter(names = ["-b", "-browser", "--browser"], description = "The browser to fetch with")
    var browser: BrowserType = LoadOptionDefaults.browser

    /** the event handlers of this load, made on first use if none were given */
    val eventHandlers: PageEventHandlers
        get() = rawEvent ?: DefaultPageEventHandlers().also { rawEvent = it }

    /** the event handlers of the item loads */
    val itemEventHandlers: PageEventHandlers
        get() = rawItemEvent ?: DefaultPageEventHandlers().also { rawItemEvent = it }

    /** the boolean options that take a value, written as `-storeContent false` */
    val arity1BooleanParams: List<String>
        get() = optionFields(javaClass).filter { it.type == Boolean::class.javaPrimitiveType && it.parameter.arity == 1 }
            .map { "-" + it.name }

    /** a load with no arguments, made when [isDefault] first needs it */
    private val defaults by lazy { DEFAULT }

    /** the argument line of these options, as [toString] writes it */
    val args: String get() = toString()

    /** no store is written in a read only load */
    val doPersist get() = persist && !readonly

    override fun parse(): Boolean {
        super.parse()
        if (refresh) {
            expires = Duration.ZERO
            ignoreFailure = true
        }
        return true
    }

    /** whether [option], a field name, has the value it has in a load with no arguments */
    open fun isDefault(option: String): Boolean {
        val field = LOAD_OPTION_FIELDS.find { it.name == option } ?: return false
        return field[this] == field[defaults]
    }

    open fun getModifiedParams(): Params {
        val params = LOAD_OPTION_FIELDS.filterNot { isDefault(it.name) }
            .mapNotNull { f -> f[this]?.let { "-" + f.name to it } }.toMap()
        return Params.of(params)
    }

    open fun getModifiedOptions(): Map<String, Any?> {
        return LOAD_OPTION_FIELDS.filterNot { isDefault(it.name) }.associateTo(HashMap()) { it.name to it[this] }
    }

    /** every option of this object, modified or not, by `-fieldName` */
    fun toArgsMap(): Map<String, Any?> = optionFields(javaClass).associate { "-" + it.name to it[this] }

    /** the options for the pages linked from the page loaded with these options */
    open fun createItemOptions(): LoadOptions {
        val itemOptions = clone()
        itemOptions.itemOptions2MajorOptions()
        return itemOptions
    }

    /** take the item options as the main options */
    open fun itemOptions2MajorOptions() {
        expires = itemExpires
        requireSize = itemRequireSize
        rawEvent = rawItemEvent
    }

    open fun clone(): LoadOptions = LoadOptions(split(toString()), conf, rawEvent, rawItemEvent).apply { parse() }

    override fun toString(): String {
        return getModifiedParams()
            .withCmdLineStyle(true)
            .withKVDelimiter(" ")
            .withDistinctBooleanParams(arity1BooleanParams)
            .formatAsLine()
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    companion object {
        private val Field.parameter get() = getAnnotation(Parameter::class.java)

        private fun optionFields(clazz: Class<*>): List<Field> {
            return generateSequence(clazz) { it.superclass }.takeWhile { it != PulsarOptions::class.java }
                .flatMap { it.declaredFields.asSequence() }
                .filter { it.parameter != null }
                .onEach { it.isAccessible = true }
                .toList()
        }

        private val LOAD_OPTION_FIELDS = optionFields(LoadOptions::class.java)

        /** the options of a load with no arguments (made without a parse: there is nothing to parse) */
        val DEFAULT: LoadOptions get() = LoadOptions(arrayOf(), VolatileConfig.UNSAFE)

        /** every option name, e.g. `-i`, `-expires`, `--expires` */
        val optionNames: List<String> = LOAD_OPTION_FIELDS.flatMap { it.parameter.names.toList() }

        /** one row per option: names, type, default value, description */
        val helpList: List<List<String>>
            get() {
                val defaults = DEFAULT
                return LOAD_OPTION_FIELDS.map {
                    listOf(it.parameter.names.joinToString(), it.type.typeName.substringAfterLast("."),
                        it[defaults].toString(), it.parameter.description)
                }
            }

        fun create(conf: VolatileConfig) = LoadOptions(arrayOf(), conf).apply { parse() }

        fun parse(args: String, conf: VolatileConfig) = LoadOptions(split(args), conf).apply { parse() }

        /** the options of [o2] win over those of [o1] */
        fun merge(o1: LoadOptions, o2: LoadOptions) = parse("$o1 $o2", o2.conf)
    }
}
