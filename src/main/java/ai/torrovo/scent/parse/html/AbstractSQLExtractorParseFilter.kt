package ai.torrovo.scent.parse.html

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.sql.SQLTemplate
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.ql.context.SQLContext
import ai.torrovo.pulsar.ql.context.SQLContexts
import ai.torrovo.pulsar.ql.h2.utils.ResultSetUtils
import ai.torrovo.pulsar.skeleton.common.metrics.MetricsSystem
import ai.torrovo.pulsar.skeleton.crawl.common.GlobalCacheFactory
import ai.torrovo.pulsar.skeleton.crawl.parse.AbstractParseFilter
import ai.torrovo.pulsar.skeleton.crawl.parse.ParseResult
import ai.torrovo.scent.common.ScentStatusTracker
import ai.torrovo.scent.skeleton.ScentSession
import org.h2.tools.SimpleResultSet
import java.sql.Connection
import java.sql.ResultSet
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs an SQL template on every parsed page whose url matches [urlFilter]: `@url` in the template is replaced by the
 * page url as an SQL string. Records with fewer than [minNumNonBlankFields] non-blank fields are dropped; the children
 * run when any record is left.
 */
abstract class AbstractSQLExtractorParseFilter(
    val session: ScentSession,
    val scentStatusTracker: ScentStatusTracker,
    val globalCacheFactory: GlobalCacheFactory,
    val conf: ImmutableConfig
) : AbstractParseFilter(), SQLExtractor {

    /** One extraction of one page. */
    class Task(val page: WebPage) {
        val url get() = page.url
        var millis = 0L
        var numRecords = 0
        var numFitRecords = 0
        var numFields = 0
        var numNonNullFields = 0
        var numNonBlankFields = 0
    }

    private val logger = getLogger(AbstractSQLExtractorParseFilter::class)
    private val stopped = AtomicBoolean()
    private val connections = ConcurrentLinkedQueue<Connection>()
    private val sqlContext: SQLContext get() = session.context as? SQLContext ?: SQLContexts.create()

    var name = "extractor-$id"
    var urlFilter = Regex(".+")
    var sqlTemplate = SQLTemplate("")
    var transpose = false
    var minContentSize = 0
    open val minNumNonBlankFields: Int = 1

    val sqlName get() = sqlTemplate.resource ?: "inline"
    val isActive get() = !stopped.get() && session.isActive

    /** pages whose url matched */
    val meterRelevantTasks = MetricsSystem.reg.multiMetric(this, "relevantTasks")
    /** result sets with records kept */
    val meterResults = MetricsSystem.reg.multiMetric(this, "results")

    override fun doFilter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult): Boolean {
        count(ExtractCounter.xCheck)
        if (!isActive || !urlFilter.matches(page.url)) {
            return false
        }
        count(ExtractCounter.xFitPages)
        if (page.contentLength < minContentSize) {
            count(ExtractCounter.xSmall)
            return false
        }

        val rs = onAfterExtract(page, document, extract(page, document))
        onAfterFilter(page, document, parseResult)
        return rs != null
    }

    override fun extract(page: WebPage, document: FeaturedDocument): ResultSet? {
        meterRelevantTasks.mark()
        val task = Task(page)
        val conn = connections.poll()?.takeUnless { it.isClosed } ?: sqlContext.randomConnection
        try {
            return extractWithConnection(task, conn)
        } finally {
            connections.add(conn)
        }
    }

    /**
     * Runs the SQL on [conn]; gives a copy of the fit records, or null if none is fit.
     */
    open fun extractWithConnection(task: Task, conn: Connection): ResultSet? {
        val startTime = System.currentTimeMillis()
        val sql = sqlTemplate.template.replace("@url", "'" + task.url.replace("'", "''") + "'")
        val rs = conn.createStatement().use { stat ->
            val result = ResultSetUtils.copyResultSet(stat.executeQuery(sql))
            if (transpose) transpose(result) else result
        }
        val fit = keepFitRecords(task, rs)
        task.millis = System.currentTimeMillis() - startTime
        if (task.numFitRecords == 0) {
            count(ExtractCounter.xFewFields)
            return null
        }

        meterResults.mark()
        return fit
    }

    /** Called with the extracted records of every relevant page, null if none; gives what is kept. */
    open fun onAfterExtract(page: WebPage, document: FeaturedDocument, rs: ResultSet?): ResultSet? = rs

    /** Called after a relevant page is extracted. */
    open fun onAfterFilter(page: WebPage, document: FeaturedDocument, parseResult: ParseResult) {}

    fun closeConnections() {
        generateSequence { connections.poll() }.forEach { conn ->
            runCatching { conn.close() }.onFailure { logger.warn("Failed to close connection | {}", it.toString()) }
        }
    }

    override fun close() {
        if (stopped.compareAndSet(false, true)) {
            super<AbstractParseFilter>.close()
            closeConnections()
        }
    }

    /** Counts the fields of [rs] into [task] and copies the records with enough non-blank fields. */
    private fun keepFitRecords(task: Task, rs: ResultSet): ResultSet {
        val meta = rs.metaData
        val fit = SimpleResultSet().apply { autoClose = false }
        for (i in 1..meta.columnCount) {
            fit.addColumn(meta.getColumnLabel(i), meta.getColumnType(i), meta.getPrecision(i), meta.getScale(i))
        }
        while (rs.next()) {
            val values = Array<Any?>(meta.columnCount) { rs.getObject(it + 1) }
            val numNonBlank = values.count { it != null && it.toString().isNotBlank() }
            ++task.numRecords
            task.numFields += values.size
            task.numNonNullFields += values.count { it != null }
            task.numNonBlankFields += numNonBlank
            if (numNonBlank >= minNumNonBlankFields) {
                ++task.numFitRecords
                fit.addRow(*values)
            }
        }
        return fit
    }

    /** A two-column result (name, value) becomes one record whose columns are the names. */
    private fun transpose(rs: ResultSet): ResultSet {
        val names = mutableListOf<String>()
        val values = mutableListOf<Any?>()
        while (rs.next()) {
            names.add(rs.getString(1))
            values.add(rs.getObject(2))
        }
        val result = SimpleResultSet().apply { autoClose = false }
        names.forEach { result.addColumn(it, java.sql.Types.VARCHAR, 0, 0) }
        if (names.isNotEmpty()) {
            result.addRow(*values.map { it?.toString() }.toTypedArray())
        }
        return result
    }

    private fun count(counter: ExtractCounter) {
        MetricsSystem.reg.counter("${ExtractCounter::class.simpleName}.${counter.name}").inc()
    }
}
