/*
 * Serves a status API for the crawler cluster: local endpoints report this node's metrics,
 * collectors, fetch caches, logs and configuration, while the "cluster" and "aggregation"
 * endpoints call those same local endpoints on every address in REGISTERED_CRAWLER_IPS through
 * RestTemplate. Cluster endpoints return each node's answer keyed by its URL. Aggregation
 * endpoints merge the answers by metric or collector name, and some of them append a total. The
 * glances page parses an HTML template and fills it with those aggregated results. Most fan-out
 * calls log a failing node and leave it out or give it an empty value, so one unreachable node
 * does not fail the whole request.
 */
package ai.torrovo.scent.rest.api.controller

import ai.torrovo.pulsar.common.AppContext
import ai.torrovo.pulsar.common.DateTimes
import ai.torrovo.pulsar.common.NetUtil
import ai.torrovo.pulsar.common.Priority13
import ai.torrovo.pulsar.common.ResourceLoader
import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.collect.UrlCache
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.dom.Documents
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.pulsar.skeleton.context.PulsarContexts
import ai.torrovo.pulsar.skeleton.crawl.CoreMetrics
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseFilters
import ai.torrovo.scent.boot.autoconfigure.component.ScentCrawlLoop
import ai.torrovo.scent.common.REGISTERED_CRAWLERS
import ai.torrovo.scent.common.REGISTERED_CRAWLER_IPS
import ai.torrovo.scent.common.ScentURLUtils
import ai.torrovo.scent.common.jackson.scentObjectMapper
import ai.torrovo.scent.entities.DataCollectorDatum
import ai.torrovo.scent.entities.FetchCacheDatum
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import ai.torrovo.scent.rest.api.service.scrape.PriorityTaskQueueService
import ai.torrovo.scent.rest.api.service.scrape.TaskMultiHistoryService
import ai.torrovo.scent.skeleton.ScentSession
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.Metric
import com.fasterxml.jackson.core.type.TypeReference
import org.apache.commons.io.input.ReversedLinesFileReader
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.env.AbstractEnvironment
import org.springframework.core.env.EnumerablePropertySource
import org.springframework.core.env.Environment
import org.springframework.core.env.MapPropertySource
import org.springframework.data.mongodb.core.MongoTemplate
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.client.RestTemplate
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.listDirectoryEntries
import kotlin.reflect.full.declaredMemberFunctions
import kotlin.reflect.full.findAnnotation

/**
 * Reports the system status
 * */
@RestController
@CrossOrigin
@RequestMapping("api/system/status")
class SystemStatusController(
    private val globalCacheFactory: GlobalCacheFactory,
    private val crawlLoop: ScentCrawlLoop,
    private val metricsSystem: MetricsSystem,
    private val coreMetrics: CoreMetrics,
    private val taskQueueService: PriorityTaskQueueService,
    private val taskMultiHistoryService: TaskMultiHistoryService,
    private val restTemplate: RestTemplate,
    private val session: ScentSession,
    private val mongoTemplate: MongoTemplate,
    private val environment: Environment,
    private val unmodifiedConfig: ImmutableConfig,
) {
    private val logger: Logger = LoggerFactory.getLogger(SystemStatusController::class.java)

    /**
     * Injected server port, also used as the port of every remote node in baseUris.
     */
    @Value("\${server.port}")
    val port: Int = 0

    /**
     * Injected context path, used only by baseUri; the cluster URLs in baseUris are built without
     * it.
     */
    @Value("\${server.servlet.context-path}")
    lateinit var contextPath: String

    /**
     * The template is read once, at construction; glances parses a fresh copy on every request, so
     * the page is never changed between calls.
     */
    private val glancesTemplate = ResourceLoader.readString("wwwroot/template/glances.html")

    /**
     * Accepts every entry, so the metric endpoints return the whole registry.
     */
    private val metricsFilter: (Map.Entry<String, Metric>) -> Boolean = { true }

    // The graphite web server is only used if it is reachable
    val graphiteServer = unmodifiedConfig.get("graphite.web.server")
        ?.takeIf { NetUtil.testNetwork(it, 80) }

    /**
     * Read through a getter on each access, so it always returns the current default registry.
     */
    private val registry get() = MetricsSystem.defaultMetricRegistry

    /**
     * The registered alias for this host when REGISTERED_CRAWLERS has one, otherwise the raw host
     * name.
     */
    private val hostname: String get() = REGISTERED_CRAWLERS[AppContext.HOST_NAME] ?: AppContext.HOST_NAME

    /**
     * Rebuilt on each access from hostname, port and contextPath; help, listLogs and the shell
     * document of glances links use it.
     */
    private val baseUri get() = ScentURLUtils.buildServerUrl(hostname, port, contextPath, "api/system/status")

    /**
     * One URL per registered crawler IP, with plain http, this node's port and no context path;
     * every fan-out endpoint appends its own suffix to these. An empty registry makes all cluster
     * and aggregation results empty.
     */
    private val baseUris get() = REGISTERED_CRAWLER_IPS.map { "http://$it:$port/api/system/status" }

    /**
     * A getter, so each access creates a new SQL context.
     */
    private val sqlContext get() = ScentSQLContexts.create()

    /**
     * Matched anywhere in a configuration key, ignoring case; for example "db.Password" and
     * "api.accessKey" both match, so their values are masked.
     */
    private val secretKeys = Regex("password|secret|token|key|credential|sun\\.java\\.command", RegexOption.IGNORE_CASE)

    /**
     * Matches the user info part of a URI, from "://" up to and including the "@", where the user
     * info has no slash, "@" or whitespace.
     */
    private val uriUserInfo = Regex("://[^/@\\s]+@")

    /**
     * Builds an index page by reflection: every declared member function with a GetMapping that
     * has a value becomes an entry. help itself has no value, so it is left out.
     */
    @GetMapping(produces = [MediaType.TEXT_HTML_VALUE])
    fun help(): String {
        val getMappings = SystemStatusController::class.declaredMemberFunctions.mapNotNull { f ->
            val doc = f.findAnnotation<GetMapping>()
            // Only the first entry of value is read; a mapping declared through path alone gives
            // null and is skipped.
            val path = doc?.value?.firstOrNull()
            return@mapNotNull if (path != null) f.name to "$baseUri/$path" else null
        }

        // Paths without a template variable become clickable links.
        val ul = getMappings.filter { "{" !in it.second }.joinToString("\n", "<ul>", "</ul>") { (name, url) ->
            """<li><a href="$url">$name</a></li>"""
        }
        // Paths with a variable such as {n} cannot be opened as they stand, so they are listed as
        // plain text.
        val ul2 = getMappings.filter { "{" in it.second }.joinToString("\n", "<ul>", "</ul>") { (name, url) ->
            """<li>$url</li>"""
        }

        val document = Document.createShell(baseUri)
        document.body().append("<h2>System Status API</h2>").append(ul).append(ul2)
        return document.outerHtml()
    }

    @GetMapping("help/loadOptions")
    fun loadOptionHelp(): List<List<String>> {
        return LoadOptions.helpList
    }

    @GetMapping("help/xsql")
    fun xsqlHelp(): List<Map<String, Any>>? {
        val sql = "select xsql_help()"

        // The query calls the xsql_help SQL function, and each result row becomes a map of column
        // name to value.
        val rs = sqlContext.executeQuery(sql)
        return ResultSetUtils.getEntitiesFromResultSet(rs)
    }

    @GetMapping("mongo")
    fun mongoStatus(): org.bson.Document {
        // Runs the replica set status command through MongoTemplate; MongoDB answers this command
        // with an error when the server is not part of a replica set.
        return mongoTemplate.executeCommand("{ replSetGetStatus: 1 }")
    }

    @GetMapping(value = ["glances"], produces = [MediaType.TEXT_HTML_VALUE])
    fun glances(): String {
        // The template must hold an element with class "container"; without it the non-null
        // assertion below throws and the page fails.
        val document = Documents.parse(glancesTemplate)
        val arena = document.body.selectFirst(".container")!!

        arena.appendElement("h1").text("Pulsar System Status")
        arena.appendElement("div").text(OffsetDateTime.now().toString())

        // Task counters come first, above the graphite frame and the gauge tables.
        buildTaskCounters(arena)

        graphiteServer?.let {
            arena.appendElement("hr")
            val div = arena.appendElement("div")
            div.appendElement("iframe").attr("width", "1050").attr("height", "350").attr("style", "border:none")
                .attr("src", "http://$graphiteServer/S/U")
        }

        // Matches any non-empty name, so every gauge of every node is fetched.
        val ng = ".+"
        val gauges = reportAggregatedGauges(ng)
        val excludes = "Amazon|ExtractCounter|JdbcCommitter|v2|FatLinkExtractor"
        // Names containing any of the alternatives in excludes are left out of every table except
        // the textual one built from the unfiltered gauges.
        val popularGauges = gauges.filter { !it.key.contains(excludes.toRegex()) }
        // Taken from all gauges, so a name dropped by excludes still shows up when one of its
        // values contains lastDistrict or lastLang.
        val textualGauges = gauges.filter { it.value.joinToString("").contains("lastDistrict|lastLang".toRegex()) }
        // Any letter in the joined values marks a gauge as textual. When a name is in both textual
        // maps, the entry from textualGauges2 wins in the sum below.
        val textualGauges2 = popularGauges.filter { it.value.joinToString("").contains("[a-zA-Z]".toRegex()) }
        // The values are joined with no separator and must be only digits and dots: [3, 5, 8]
        // gives "358" and matches, while a negative value has a "-" and fails.
        val numericGauges = popularGauges.filter { it.value.joinToString("").matches("[.0-9]+".toRegex()) }
        val successGauges = popularGauges.filter { it.key.contains("successes") }
        val privacyContextMetrics = popularGauges.filter { it.key.contains("PrivacyContextMetrics".toRegex()) }
        val coreMetricsGauges = popularGauges.filter { it.key.contains("CoreMetrics".toRegex()) }

        // Sections are appended in this order, so the page shows successes, privacy metrics,
        // textual gauges, core metrics and then all numeric gauges.
        buildTable("Successes", successGauges, arena)
        buildTable("PrivacyContextMetrics", privacyContextMetrics, arena)
        buildTextualGauges(textualGauges + textualGauges2, arena)
        buildTable("CoreMetrics", coreMetricsGauges, arena)
        buildTable("Gauges", numericGauges, arena)

        // Report aggregated collectors
        run {
            val div = arena.appendElement("div")
            div.appendElement("h2").text("Collector")
            // A second round of remote calls; buildTaskCounters already fetched the same collector
            // reports earlier in this request.
            val collectorReports = reportAggregatedCollectors()
            div.appendElement("pre").text(prettyPulsarObjectMapper().writeValueAsString(collectorReports))
        }

        // Report fetch caches
        run {
            // One JSON list per node URL, printed as is and not merged.
            val fetchCacheReports = reportAggregatedurlPool()
            val div = arena.appendElement("div")
            div.appendElement("h2").text("Fetch Cache")
            div.appendElement("pre").text(prettyPulsarObjectMapper().writeValueAsString(fetchCacheReports))
        }

        // Documents.parse wraps the jsoup document; the wrapped one is serialized here.
        return document.document.outerHtml()
    }

    private fun buildTaskCounters(arena: Element) {
        // Counts come from the queue service and the task history service as estimates, not exact
        // counts.
        val scrapeCounters = mapOf(
            "queuedTaskCount" to taskQueueService.estimatedCount(),
            "48hourTaskCount" to taskMultiHistoryService.last48HourEstCount,
            "monthlyTaskCount" to taskMultiHistoryService.lastMonthlyEstCount,
            "historyTaskCount" to taskMultiHistoryService.lastHistoryEstCount
        )

        val speed = coreMetrics.successFetchTasksPerSecond
        val estimatedSpeed = 2.456
        val scale = 1
        val percent = 0.5
        val now = Instant.now()
        val todayTaskCount = speed * scale * Duration.between(DateTimes.startOfDay(), now).seconds
        val uptimeWithoutPriceWar = Duration.between(Instant.parse("2010-12-01T00:00:00.0Z"), now)
        val startOfMonth: Instant = LocalDate.now().withDayOfMonth(1)
                .atStartOfDay().toInstant(DateTimes.zoneOffset)
        val monthlyUpTime = Duration.between(startOfMonth, DateTimes.startOfDay())

        val enableEstimatedResidentTaskCounters = false
        val estimatedResidentTaskCounters0 = mapOf(
                "48hourTaskCount" to estimatedSpeed * percent * (48 * 3600L),
                "monthlyTaskCount" to estimatedSpeed * (percent * monthlyUpTime.seconds) + todayTaskCount,
                "historyTaskCount" to estimatedSpeed * (percent * uptimeWithoutPriceWar.seconds) + todayTaskCount
        ).map { it.key to it.value.toLong() }
        val estimatedResidentTaskCounters: List<Pair<String, Long>> = listOf()

        arena.appendElement("hr")

        var row = arena.appendElement("div").addClass("row")
        // Keyed by node URL plus "aggregated", which reportAggregatedCollectors always adds, so
        // the running tasks table is drawn even when every node failed, with only its header row.
        val collectorReports = reportAggregatedCollectors()
        val aggregatedCollectors = collectorReports["aggregated"]
        if (aggregatedCollectors != null) {
            val col4 = row.appendElement("div").addClass("col")
            val table4 = col4.appendElement("table")
            table4.appendElement("caption").text("Running tasks")
            var tr4 = table4.appendElement("tr")
            tr4.append("<td>name</td><td>priority</td><td>size</td><td>estExtSize</td><td>collectedCount</td><td>collectCount</td>")
            // Rows are sorted by ascending priority, and each iteration starts a new row.
            aggregatedCollectors.sortedBy { it.priority }.forEach { d ->
                tr4 = table4.appendElement("tr")
                tr4.append("""
                    |<td>${d.name}</td>
                    |<td>${d.priority}</td>
                    |<td>${d.size}</td>
                    |<td>${d.estimatedExternalSize}</td>
                    |<td>${d.collectedCount}</td>
                    |<td>${d.collectCount}</td>
                    """.trimMargin())
            }
        }

        // A second row holds the API task counts and the periodical task counts side by side.
        row = arena.appendElement("div").addClass("row")

        val col = row.appendElement("div").addClass("col")
        val table = col.appendElement("table")
        table.appendElement("caption").text("API Tasks Count")
        scrapeCounters.forEach { (name, value) ->
            val tr = table.appendElement("tr")
            tr.append("<td>$name</td><td>$value</td>")
        }

        val col2 = row.appendElement("div").addClass("col")
        val table2 = col2.appendElement("table")
        table2.appendElement("caption").text("Periodical Tasks Count")

        estimatedResidentTaskCounters.forEach { (name, value) ->
            val tr = table2.appendElement("tr")
            tr.append("<td>$name</td><td>$value</td>")
        }
    }

    /**
     * Writes one preformatted line per gauge with all of its values separated by spaces.
     */
    private fun buildTextualGauges(gauges: Map<String, List<Any>>, body: Element) {
        body.appendElement("hr")
        val div = body.appendElement("div")

        // reportAggregatedGauges appends a total to all-number lists, making them one entry longer
        // than the node count, so this keeps only names reported by each node that got no total,
        // which are in practice the textual ones.
        gauges.filter { it.value.size == baseUris.size }
            .forEach { name, values ->
                val name2 = name.substringAfter("daemon-").substringAfter(".")
                div.appendElement("pre").text("$name2: ${values.joinToString(" ") { it.toString() }}")
            }
    }

    /**
     * One row per gauge: the name cell, then one cell per node value, plus the appended total when
     * there is one.
     */
    private fun buildTable(caption: String, gauges: Map<String, List<Any>>, body: Element) {
        body.appendElement("hr")
        val table = body.appendElement("table")
        table.appendElement("caption").text(caption)
        val tbody = table.appendElement("tbody")

        gauges.onEach { (name, values) ->
            val tr = tbody.appendElement("tr")
            tr.appendElement("td").text(name)
            values.onEach {
                tr.appendElement("td").text(it.toString())
            }
        }
    }

    @GetMapping(value = ["logs"], produces = [MediaType.TEXT_HTML_VALUE])
    @ExperimentalPathApi
    fun listLogs(): String {
        // The directory comes from the logging.dir system property, the same one resolveLogFile
        // uses.
        val logDirectory = System.getProperty("logging.dir")
        val path = Paths.get(logDirectory)

        // A missing directory gives an empty body, not an error page.
        if (!Files.exists(path)) {
            return ""
        }

        val document = Document.createShell("$baseUri/logs")
        // The file names are read from this node's directory and repeated under each node's base
        // URI, with links to its last 100 and last 10000 lines.
        baseUris.onEach { baseUri ->
            val ul = path.listDirectoryEntries().filter { Files.isRegularFile(it) }
                .map { it.fileName.toString() }
                .joinToString("\n", "<ul>", "</ul>") { file ->
                    """<li><a href="$baseUri/logs/tail/100/$file" target="_blank">$file(100)</a>
                    | <a href="$baseUri/logs/tail/10000/$file" target="_blank">$file(10000)</a></li>""".trimMargin()
                }

            document.append(ul)
        }
        return document.outerHtml()
    }

    @GetMapping(value = ["logs/tail/{n}/{fileName}"], produces = [MediaType.TEXT_PLAIN_VALUE])
    fun tailNLog(@PathVariable fileName: String, @PathVariable n: Int = 100): String {
        val path = resolveLogFile(fileName) ?: return ""

        if (!Files.exists(path)) {
            return ""
        }

        // Reads the file backwards, so the first line read is the last line of the file.
        return ReversedLinesFileReader(path.toFile()).use { reader ->
            val lines = mutableListOf<String>()
            var lineCount = n
            // At most n lines are read; for a file a,b,c,d,e with n = 3 this reads e,d,c.
            while (lineCount-- > 0) {
                // stop at the start of the file
                val line = reader.readLine() ?: break
                lines.add(line)
            }
            // Reversing restores file order, giving c,d,e in the example.
            lines.reversed().joinToString("\n")
        }
    }

    /**
     * Scans the last n lines and keeps those that contain match, ignoring case.
     */
    @GetMapping(value = ["logs/tail/{n}/{fileName}/grep/{match}"], produces = [MediaType.TEXT_PLAIN_VALUE])
    fun grepTailNLog(@PathVariable fileName: String, @PathVariable n: Int = 100, @PathVariable match: String): String {
        val path = resolveLogFile(fileName) ?: return ""

        if (!Files.exists(path)) {
            return ""
        }

        return ReversedLinesFileReader(path.toFile()).use { reader ->
            val lines = mutableListOf<String>()
            var lineCount = n
            // n limits the lines scanned, not the matches: with n = 100 and three matching lines
            // among the last 100, three lines are returned.
            while (lineCount-- > 0) {
                // stop at the start of the file
                val line = reader.readLine() ?: break
                // Case-insensitive substring test, not a regular expression.
                if (line.contains(match, true)) {
                    lines.add(line)
                }
            }
            lines.reversed().joinToString("\n")
        }
    }

    /**
     * Resolves a file name inside the log directory, or returns null when the result would fall
     * outside it.
     */
    private fun resolveLogFile(fileName: String): Path? {
        // Normalizing both paths removes "." and ".." before the prefix test below.
        val logDirectory = Paths.get(System.getProperty("logging.dir")).toAbsolutePath().normalize()
        // An absolute fileName replaces the directory in resolve and is then caught by the prefix
        // test.
        val path = logDirectory.resolve(fileName).normalize()
        // With directory /logs, "../etc/x" normalizes to /etc/x and is rejected, "." or an empty
        // name gives /logs itself and is rejected, and "app.log" gives /logs/app.log.
        return path.takeIf { it.startsWith(logDirectory) && it != logDirectory }
    }

    @GetMapping("report/configuration")
    fun reportConfiguration(): Map<String, Any?> {
        // Layers the configuration into one map: the immutable config first, then map property
        // sources, then every enumerable source. When a name is in more than one source, the value
        // put last wins.
        val map = mutableMapOf<String, Any?>()
        unmodifiedConfig.unbox().forEach { map[it.key] = it.value }

        val env = environment as AbstractEnvironment
        env.propertySources.filterIsInstance<MapPropertySource>().forEach { map.putAll(it.source) }
        // MapPropertySource is also an EnumerablePropertySource, so map sources are written twice,
        // and getProperty can put null values in the map.
        env.propertySources.filterIsInstance<EnumerablePropertySource<*>>().forEach { ps ->
            ps.propertyNames.forEach { name -> map[name] = ps.getProperty(name) }
        }

        // secrets are masked: the values of secret-like keys, and the user info in URIs
        map.replaceAll { key, value ->
            if (secretKeys.containsMatchIn(key)) "******" else (value as? String)?.replace(uriUserInfo, "://******@") ?: value
        }
        return map
    }

    @GetMapping("report/fetch/queues")
    fun reportFetchQueue(): Map<String, Any> {
        // The same estimates buildTaskCounters shows on the glances page, under different key
        // names.
        return mapOf(
            "queueCount" to taskQueueService.estimatedCount(),
            "48hourCount" to taskMultiHistoryService.last48HourEstCount,
            "monthlyCount" to taskMultiHistoryService.lastMonthlyEstCount,
            "historyCount" to taskMultiHistoryService.lastHistoryEstCount
        )
    }

    @GetMapping("report/fetch/caches")
    fun reporturlPool(): List<FetchCacheDatum> {
        // Lists this node's URL caches that hold items, with the size of each non-empty queue.
        val urlPool = globalCacheFactory.globalCache.urlPool

        // Ordered caches in their map order, then the unordered caches, then the single real-time
        // cache.
        val caches: List<UrlCache> = urlPool.orderedCaches.entries.map { it.value } +
                urlPool.unorderedCaches + urlPool.realTimeCache

        // Caches with an estimated size of zero are left out.
        return caches.filter { it.estimatedSize > 0 }.map { cache: UrlCache ->
            var i = 0
            FetchCacheDatum(
                cache.name, cache.size, cache.estimatedSize,
                cache.queues.filter { !it.isEmpty() }.associate { q -> "${q.javaClass.simpleName}.${++i}" to q.size }
            )
        }
    }

    @GetMapping("report/aggregation/fetch/caches")
    fun reportAggregatedurlPool(): Map<String, List<FetchCacheDatum>> {
        // Keyed by the full node URL; a node that fails is logged and gets no entry.
        val result = mutableMapOf<String, List<FetchCacheDatum>>()
        baseUris.map { "$it/report/fetch/caches" }.forEach { baseUri ->
            kotlin.runCatching {
                // List<FetchCacheDatum>
                val body = restTemplate.getForEntity(baseUri, List::class.java).body
                // The body is read as a plain List, so it is stored as decoded by RestTemplate.
                body?.let { result[baseUri] = it as List<FetchCacheDatum> }
            }.onFailure { warnInterruptible(this, it, it.brief()) }
        }

        return result
    }

    @GetMapping(value = ["report/fetch/collectors"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun reportCollectors(@RequestParam(defaultValue = "0") debug: Int = 0): List<DataCollectorDatum> {
        // With debug above zero every collector is reported; otherwise only those whose
        // estimatedSize plus collectedCount is above zero.
        val collectors = if (debug > 0) {
            crawlLoop.collectors
        } else {
            crawlLoop.collectors.filter { it.estimatedSize + it.collectedCount > 0 }
        }

        // Sorted by raw priority value; a priority that has no Priority13 constant is reported as
        // LOWEST.
        return collectors.sortedBy { it.priority }
            .map {
                DataCollectorDatum(
                    it.name, Priority13.valueOfOrNull(it.priority) ?: Priority13.LOWEST,
                    it.collectCount, it.collectedCount,
                    it.size, it.estimatedSize, it.estimatedExternalSize
                )
            }
    }

    @GetMapping(value = ["report/aggregation/fetch/collectors"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun reportAggregatedCollectors(@RequestParam(defaultValue = "0") debug: Int = 0): Map<String, List<DataCollectorDatum>> {
        // Fetches each node's collector list, keyed by URL, and adds an "aggregated" entry that
        // merges collectors by name.
        val collectors = mutableMapOf<String, List<DataCollectorDatum>>()
        // The debug flag is passed on to each node as a query parameter, so nodes filter the same
        // way.
        var urls = baseUris.map { "$it/report/fetch/collectors" }
        if (debug > 0) {
            urls = urls.map { "$it?debug=$debug" }
        }
        urls.forEach { url ->
            kotlin.runCatching {
                // List<DataCollectorDatum>
                val body = restTemplate.getForEntity(url, String::class.java).body
                body?.let {
                    collectors[url] = scentObjectMapper().readValue(it, object : TypeReference<List<DataCollectorDatum>>() {})
                }
            }.onFailure { warnInterruptible(this, it, it.brief()) }
        }

        // Collectors from all nodes are grouped by name, and each group yields one merged datum
        // whose priority comes from the first node that reported it.
        val aggregatedCollectors = collectors.values
            .flatten()
            .groupBy { it.name }
            .map { (name, collectors) -> DataCollectorDatum(name, collectors.first().priority)
                .also {
                    // Sizes and counts are summed across nodes: sizes 3 and 5 give 8.
                    it.size = collectors.sumOf { it.size }
                    // The external size is the smallest value across nodes, not a sum: 100 and 90
                    // give 90.
                    it.estimatedExternalSize = collectors.minOf { it.estimatedExternalSize }
                    it.collectCount = collectors.sumOf { it.collectCount }
                    it.collectedCount = collectors.sumOf { it.collectedCount }
                }
            }
        // Node keys are full URLs, so this fixed key cannot collide with them.
        collectors["aggregated"] = aggregatedCollectors

        return collectors
    }

    @GetMapping(value = ["report/cluster/fetch/collectors"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun reportClusterCollectors(@RequestParam(defaultValue = "0") debug: Int = 0): Map<String, List<DataCollectorDatum>> {
        val result = mutableMapOf<String, List<DataCollectorDatum>>()
        var urls = baseUris.map { "$it/report/fetch/collectors" }
        if (debug > 0) {
            urls = urls.map { "$it?debug=$debug" }
        }
        urls.forEach { baseUri ->
            kotlin.runCatching {
                // List<DataCollectorDatum>
                val body = restTemplate.getForEntity(baseUri, String::class.java).body
                body?.let { result[baseUri] = scentObjectMapper().readValue(it, object : TypeReference<List<DataCollectorDatum>>() {}) }
            }.onFailure { warnInterruptible(this, it, it.brief()) }
        }

        return result
    }

    @GetMapping("report/parse/filters")
    fun reportParseFilters(): List<String> {
        logger.info("Default pulsar context: " + PulsarContexts.create().javaClass)
        logger.info("Session context: " + session.context.javaClass)
        // Parse filters are looked up in the session's context, not in the default context logged
        // above.
        val parseFilters = session.context.getBean(ParseFilters::class)
        // Each filter is reported as "id: class name".
        return parseFilters.parseFilters.map { "${it.id}: ${it.javaClass.name}" }
    }

    @GetMapping(value = ["metrics/cluster/parse/filters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun reportClusterParseFilters(): Map<String, List<String>?> {
        // A node that fails is logged and maps to an empty list, so every node URL has a key.
        return baseUris.map { "$it/report/parse/filters" }
            .associateWith { url ->
                kotlin.runCatching { restTemplate.getForEntity(url, List::class.java).body as List<String>? }
                    .onFailure { warnInterruptible(this, it, it.brief()) }
                    .getOrElse { listOf() }
            }
    }

    @GetMapping(value = ["metrics/cluster/enum/counters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun clusterEnumCounters(): Map<String, String?> {
        // No error handling here: an error from any node ends the whole call.
        return baseUris.map { "$it/metrics/enum/counters" }
            .associateWith { url ->
                restTemplate.getForObject(url, String::class.java)
            }
    }

    @GetMapping(value = ["metrics"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun metrics(): Map<String, Map<String, Any>> {
        // Returns the metric objects themselves and leaves their JSON form to the response
        // serializer.
        return mapOf(
            "gauges" to registry.gauges.filter(metricsFilter),
            "counters" to registry.counters.filter(metricsFilter),
            "meters" to registry.meters.filter(metricsFilter),
            "histograms" to registry.histograms.filter(metricsFilter)
        )
    }

    @GetMapping(value = ["metrics/gauges"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun gauges(): Map<String, Any?> {
        // Each gauge is evaluated at call time, and only its current value is returned.
        return registry.gauges.filter(metricsFilter).entries.associate { it.key to it.value.value }
    }

    @GetMapping(value = ["metrics/cluster/gauges"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun clusterGauges(): Map<String, Map<String, Any>?> {
        // A node that fails is logged and maps to an empty map.
        return baseUris.map { "$it/metrics/gauges" }
            .associateWith { baseUri ->
                kotlin.runCatching { restTemplate.getForEntity(baseUri, Map::class.java).body as Map<String, Any>? }
                    .onFailure { warnInterruptible(this, it, it.brief()) }
                    .getOrElse { mapOf() }
            }
    }

    @GetMapping(value = ["metrics/aggregation/gauges"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun reportAggregatedGauges(@RequestParam(defaultValue = ".+") pattern: String): Map<String, List<Any>> {
        val result = mutableMapOf<String, MutableList<Any>>()
        baseUris.map { "$it/metrics/gauges" }.forEach { baseUri ->
            kotlin.runCatching {
                // The body is decoded by RestTemplate's JSON converter, so small integers arrive
                // as Int and decimals as Double.
                val body = restTemplate.getForEntity(baseUri, Map::class.java).body as Map<String, Any>?
                body?.forEach { (name, v) ->
                    if (Regex(pattern).containsMatchIn(name)) {
                        result.computeIfAbsent(name) { mutableListOf() }.add(v)
                    }
                }
            }.onFailure { warnInterruptible(this, it, it.brief()) }
        }

        // Lists follow node order but leave a gap for a node that lacks the gauge, so positions
        // only match nodes when each node reports the name.
        result.values.forEach { values ->
            if (values.all { it is Int }) {
                values.add(values.sumOf { it as Int })
            } else if (values.all { it is Double || it is Float }) {
                values.add(values.sumOf { it as Double })
            }
        }

        return result
    }

    @GetMapping(value = ["metrics/counters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun counters(): Map<String, Int> {
        // Counts are cut from Long to Int, so a count above Int.MAX_VALUE wraps around.
        return registry.counters.filter(metricsFilter).entries.associate { it.key to it.value.count.toInt() }
    }

    @GetMapping(value = ["metrics/cluster/counters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun clusterCounters(): Map<String, Map<String, Int>?> {
        // A node that fails is logged and maps to an empty map.
        return baseUris.map { "$it/metrics/counters" }
            .associateWith { baseUri ->
                kotlin.runCatching { restTemplate.getForEntity(baseUri, Map::class.java).body as Map<String, Int>? }
                    .onFailure { warnInterruptible(this, it, it.brief()) }
                    .getOrElse { mapOf() }
            }
    }

    @GetMapping(value = ["metrics/aggregation/counters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun countersAggregation(): Map<String, List<Int>> {
        val result = mutableMapOf<String, MutableList<Int>>()
        // Unlike the other aggregations, a failing node is not caught here, so its exception ends
        // the call.
        baseUris.map { "$it/metrics/counters" }.forEach { baseUri ->
            val body = restTemplate.getForEntity(baseUri, Map::class.java).body
            body?.forEach { (name, v) ->
                val count = (v as Number).toInt()
                result.computeIfAbsent(name as String) { mutableListOf() }.add(count)
            }
        }

        // Every list gets a total appended: [10, 20] becomes [10, 20, 30].
        result.values.forEach { values ->
            values.add(values.sum())
        }

        return result
    }

    @GetMapping(value = ["metrics/meters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun meters(): Map<String, Meter> {
        // Returns the meter objects from this node's registry.
        return registry.meters.filter(metricsFilter)
    }

    @GetMapping(value = ["metrics/aggregation/meters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun metersAggregation(): Map<String, List<Any>> {
        // Each node's meter JSON is appended unchanged under its name, with no total, since a
        // meter holds several rates.
        val result = mutableMapOf<String, MutableList<Any>>()
        baseUris.map { "$it/metrics/meters" }.forEach { baseUri ->
            kotlin.runCatching {
                val body = restTemplate.getForEntity(baseUri, Map::class.java).body
                body?.forEach { (name, v) ->
                    result.computeIfAbsent(name as String) { mutableListOf() }.add(v as Any)
                }
            }.onFailure { warnInterruptible(this, it, it.brief()) }
        }

        return result
    }

    @GetMapping(value = ["metrics/cluster/meters"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun clusterMeters(): Map<String, Map<String, Meter>?> {
        // A failing node maps to an empty map without being logged.
        return baseUris.map { "$it/metrics/meters" }
            .associateWith { baseUri ->
                try {
                    restTemplate.getForEntity(baseUri, Map::class.java).body as Map<String, Meter>?
                } catch (e: Exception) {
                    mapOf()
                }
            }
    }

    @GetMapping(value = ["metrics/histograms"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun histograms(): Map<String, Histogram> {
        // Returns the histogram objects from this node's registry.
        return registry.histograms.filter(metricsFilter)
    }

    @GetMapping(value = ["metrics/aggregation/histograms"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun histogramsAggregation(): Map<String, List<Any>> {
        // Each node's histogram JSON is appended unchanged under its name; a failing node is
        // logged with its full exception.
        val result = mutableMapOf<String, MutableList<Any>>()
        baseUris.map { "$it/metrics/histograms" }.forEach { baseUri ->
            try {
                val body = restTemplate.getForEntity(baseUri, Map::class.java).body
                body?.forEach { (name, v) ->
                    result.computeIfAbsent(name as String) { mutableListOf() }.add(v as Any)
                }
            } catch (e: Exception) {
                warnInterruptible(this, e)
            }
        }

        return result
    }

    @GetMapping(value = ["metrics/cluster/histograms"], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun clusterHistograms(): Map<String, Map<String, Histogram>?> {
        // A failing node maps to an empty map without being logged.
        return baseUris.map { "$it/metrics/histograms" }
            .associateWith { baseUri ->
                try {
                    restTemplate.getForEntity(baseUri, Map::class.java).body as Map<String, Histogram>?
                } catch (e: Exception) {
                    mapOf()
                }
            }
    }
}
