/*
 * Exposes H2 SQL functions in the DOM namespace that load a portal page, extract its tables, store
 * each non-empty table as its own SQL table, and record one row per stored table in
 * WEB_HARVEST_TASKS, keyed by PORTAL_URL. The harvest functions check that registry first and
 * harvest only when no row exists for the URL, so later calls read the stored tables instead of
 * loading the page again. The drop functions remove the stored tables and then their registry
 * rows. When H2 calls a function only to learn its result columns, the function returns an empty
 * or zero-row result with the right shape. The registry table is created lazily before it is read.
 */
package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.alwaysFalse
import ai.torrovo.pulsar.common.brief
import ai.torrovo.pulsar.common.sleepSeconds
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.common.warnInterruptible
import ai.torrovo.pulsar.ql.common.annotation.H2Context
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.ql.h2.addColumn
import ai.torrovo.scent.common.options.CellType
import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.dom.HarvestOptions
import ai.torrovo.scent.entities.data
import ai.torrovo.scent.ql.h2.H2SessionFactory
import kotlinx.coroutines.runBlocking
import org.h2.engine.Session
import org.h2.jdbc.JdbcConnection
import org.h2.tools.SimpleResultSet
import java.net.URL
import java.sql.Connection
import java.sql.ResultSet
import java.sql.Types
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@UDFGroup(namespace = "DOM")
object ExtractFunctionTables {

    val log: Logger = LoggerFactory.getLogger(ExtractFunctionTables::class.java)

    /**
     * Column definition shared by every counter column of the registry: a non-null integer that is
     * 0 when omitted.
     */
    private val integerFieldDefine = "INTEGER NOT NULL DEFAULT 0"
    /**
     * Maps a scent session id to the ids of the threads that are currently inside doHarvest for
     * that session; entries are added on entry and removed in a finally block, but the per-session
     * set itself stays in the map.
     */
    private val sessionTracker = ConcurrentHashMap<Int, MutableSet<Long>>()
    /**
     * Column name to SQL type for WEB_HARVEST_TASKS, in insertion order. mapOf keeps the first
     * position of a repeated key, so NUM_TEXTS and NUM_IMAGES appear once and the table has 18
     * columns. insertHarvestTask binds its 18 parameters in exactly this order, so adding,
     * removing or reordering an entry must be mirrored there.
     */
    private val harvestTaskTableFieldDefines = mapOf(
        "PORTAL_URL" to "VARCHAR(2046) NOT NULL",
        "TABLE_NAME" to "VARCHAR(256) NOT NULL",
        "SCORE" to "VARCHAR(256) NOT NULL",
        "NUM_COLUMNS" to integerFieldDefine,
        "NUM_ROWS" to integerFieldDefine,
        "NUM_NULLS" to integerFieldDefine,
        "NUM_LOCALLY_CONSTANTS" to integerFieldDefine,
        "NUM_SHORT_TEXTS" to integerFieldDefine,
        "NUM_MEDIUM_TEXTS" to integerFieldDefine,
        "NUM_TEXTS" to integerFieldDefine,
        "NUM_IMAGES" to integerFieldDefine,
        "NUM_VARIABLES" to integerFieldDefine,
        "NUM_INTS" to integerFieldDefine,
        "NUM_FLOATS" to integerFieldDefine,
        "NUM_NUMBERS" to integerFieldDefine,
        "NUM_NUMBER_LIKES" to integerFieldDefine,
        "NUM_MONEY_LIKES" to integerFieldDefine,
        "NUM_TEXTS" to integerFieldDefine,
        "NUM_IMAGES" to integerFieldDefine,
        "SHOW_SQL" to "VARCHAR(256)",
    )
    private val harvestTaskTableFields = harvestTaskTableFieldDefines.keys
    /**
     * Backtick-quoted, comma-separated column list, e.g. "`PORTAL_URL`, `TABLE_NAME`, ...", used
     * in the registry INSERT.
     */
    private val joinedHarvestTaskTableFields = harvestTaskTableFields.joinToString { "`$it`" }
    /**
     * One "?" per distinct column, giving 18 placeholders that must line up with the setter calls
     * in insertHarvestTask.
     */
    private val harvestTaskTableFieldPlaceholders = (1..harvestTaskTableFields.size).joinToString { "?" }

    @JvmStatic
    @UDFunction(hasShortcut = true,
        description = "Load and find out all anchor groups, each anchor group is a recoverable page set")
    /**
     * Loads and parses the portal page, then groups its links with the scent session. Each group
     * becomes one row: PATH, DISTORT formatted to four decimals (0.12345 becomes "0.1235"), SCORE,
     * the link count and the links joined by commas.
     */
    fun loadAndGetAnchorGroups(@H2Context conn: JdbcConnection, portalUrl: String): ResultSet {
        val rs = SimpleResultSet()
        arrayOf("PATH", "DISTORT", "SCORE", "NUM_LINKS", "LINKS").forEach { rs.addColumn(it) }

        // When H2 only wants the column layout, the empty result already carries all five columns,
        // so the page is not loaded.
        if (H2SessionFactory.isColumnRetrieval(conn)) {
            return rs
        }

        val scentSession = H2SessionFactory.getSession(conn)
        val conf = scentSession.sessionConfig.toVolatileConfig()
        val normUrl = HNormUrl.parse(portalUrl, conf)
        val options = normUrl.hOptions
        val page = scentSession.load(normUrl)
        val doc = scentSession.parse(page, options)
        val anchorGroups = scentSession.arrangeLinks(normUrl, doc)
        anchorGroups.forEach {
            rs.addRow(
                it.path, "%.4f".format(it.distortion), it.score.toString(), it.urlStrings.size, it.urlStrings.joinToString()
            )
        }
        return rs
    }

    @JvmStatic
    @UDFunction(hasShortcut = true)
    @JvmOverloads
    fun harvest(@H2Context conn: JdbcConnection, portalUrl: String, nthTable: Int = 1): ResultSet {
        // Same as harvestNthTable; nthTable defaults to 1, the first stored table.
        return harvestNthTable(conn, portalUrl, nthTable)
    }

    @JvmStatic
    @UDFunction(hasShortcut = true)
    @JvmOverloads
    fun harvestNthTable(@H2Context conn: JdbcConnection, portalUrl: String, nthTable: Int = 1): ResultSet {
        // Uses doHarvest as the harvest step, so a missing registry entry triggers a full harvest.
        return harvestNthTable0(conn, portalUrl, nthTable, ::doHarvest)
    }

    /**
     * Returns the nth (1-based) stored table for the URL, harvesting first if the registry has no
     * rows for it. The harvest function is a parameter so the lookup and selection logic is
     * independent of how tables are produced.
     */
    private fun harvestNthTable0(
        @H2Context conn: JdbcConnection, portalUrl: String, nthTable: Int,
        harvestFun: (JdbcConnection, String, HarvestOptions) -> Unit
    ): ResultSet {
        val columnRetrieval = H2SessionFactory.isColumnRetrieval(conn)
        // The registry must exist before it is queried below; a column-retrieval call still goes
        // on to harvest, then returns a zero-row result from the chosen table.
        if (columnRetrieval) {
            createHarvestTaskTableIfAbsent(conn)
        }

        val scentSession = H2SessionFactory.getSession(conn)
        // Splits off the URL arguments; only the bare URL is used as the registry key, while the
        // arguments only shape the harvest options.
        val (url, args) = URLUtils.splitUrlArgs(portalUrl)
        val options = scentSession.options(args)
        // Limits the harvest so that sub-tables are not extracted.
        options.noSubTable = true
        var result = queryHarvestTaskTable(conn, url)
        if (!result.next()) {
            // A failed harvest is logged and swallowed; the registry is queried again and, if
            // still empty, an empty result set is returned.
            runCatching { harvestFun(conn, url, options) }
                .onFailure { warnInterruptible(this, it, it.brief("Failed to do harvest - ")) }
            result = queryHarvestTaskTable(conn, url)
        }
        // The first query may already have advanced the cursor with next(), so it is rewound; this
        // works because queryHarvestTaskTable opens a scrollable result set.
        result.beforeFirst()
        var count = 0
        // count is incremented only while it is below nthTable. For nthTable = 2, row one makes
        // count 1 and row two makes it 2, which matches and is returned. For nthTable of 0 or less
        // the first check fails, so the loop ends at once.
        while (result.next() && count++ < nthTable) {
            if (count == nthTable) {
                val tableName = result.getString("TABLE_NAME")
                // A limit of 0 yields only the column metadata for H2's column probe; otherwise up
                // to 1000 rows are returned.
                return if (columnRetrieval) queryTable(conn, tableName, limit = 0) else queryTable(conn, tableName)
            }
        }
        return SimpleResultSet()
    }

    @JvmStatic
    @UDFunction(hasShortcut = true)
    fun harvestMetadata(@H2Context conn: JdbcConnection, portalUrl: String): ResultSet {
        if (H2SessionFactory.isColumnRetrieval(conn)) {
            createHarvestTaskTableIfAbsent(conn)
            // A zero-row read of the registry gives H2 its column layout without harvesting.
            return listHarvestTasks(conn, limit = 0)
        }
        val scentSession = H2SessionFactory.getSession(conn)
        val (url, args) = URLUtils.splitUrlArgs(portalUrl)
        var rs = queryHarvestTaskTable(conn, url)
        // On a scrollable result set, isBeforeFirst is false only when there are no rows, so this
        // is the "not yet harvested" check. Unlike harvestNthTable0, noSubTable is not set here.
        if (!rs.isBeforeFirst) {
            val options = scentSession.options(args)
            runCatching { doHarvest(conn, url, options) }
                .onFailure { warnInterruptible(this, it, it.brief("Failed to do harvest - ")) }
            rs = queryHarvestTaskTable(conn, url)
        }

        return rs
    }

    @JvmStatic
    @UDFunction(hasShortcut = true)
    fun dropHarvest(@H2Context conn: JdbcConnection, portalUrl: String): Int {
        val url = URLUtils.splitUrlArgs(portalUrl).first

        // Ensures the registry exists so the lookup below does not fail on a fresh database.
        createHarvestTaskTableIfAbsent(conn)
        val rs = queryHarvestTaskTable(conn, url)
        while (rs.next()) {
            var tableName = rs.getString("TABLE_NAME")
            var sql = "DROP TABLE IF EXISTS $tableName"
            var command = conn.session.prepareCommand(sql, 1000)
            command.executeUpdate(null)

            if (alwaysFalse()) {
                tableName = rs.getString("META_TABLE_NAME")
                sql = "DROP TABLE IF EXISTS $tableName"
                command = conn.session.prepareCommand(sql, 1000)
                command.executeUpdate(null)
            }
        }

        return deleteHarvestTask(conn, url)
    }

    @JvmStatic
    @UDFunction(hasShortcut = true)
    fun dropAllHarvestTasks(@H2Context conn: Connection): Int {
        log.warn("All harvest tasks will be dropped!")
        createHarvestTaskTableIfAbsent(conn)
        val h2session = H2SessionFactory.getH2Session(conn)
        // Int.MAX_VALUE as the limit lists every registry row.
        val rs = listHarvestTasks(conn, limit = Int.MAX_VALUE)
        while (rs.next()) {
            val tableName = rs.getString("TABLE_NAME")
            val sql = "DROP TABLE IF EXISTS $tableName"
            val command = h2session.prepareCommand(sql, Integer.MAX_VALUE)
            command.executeUpdate(null)
        }
        return truncateHarvestTaskTable(conn)
    }

    /**
     * Harvests the URL, writes each non-empty table to its own SQL table plus a registry row, and
     * commits. Thread tracking is undone in the finally block even when the harvest throws.
     */
    private fun doHarvest(conn: JdbcConnection, url: String, options: HarvestOptions) {
        val scentSession = H2SessionFactory.getSession(conn)
        val h2session = scentSession.sessionDelegate.implementation as Session
        // Forces a fresh harvest instead of a cached one.
        options.disableHarvestCache = true

        // track the threads running harvest tasks in each scent session
        val threadId = Thread.currentThread().id
        sessionTracker.computeIfAbsent(scentSession.id) { mutableSetOf() }.add(threadId)
        val sessionThreads = sessionTracker[scentSession.id]
        var threadIds: String? = sessionThreads?.joinToString { it.toString() }
        log.info("Starting harvest task in session [{}], scent session: {}, threadIds: [{}] | {} ", h2session, scentSession, threadIds, url)
        try {
        // AUTO is narrowed to DATABASE before harvesting, so cells are produced in the
        // database-oriented form.
        if (options.cellType == CellType.AUTO) {
            options.cellType = CellType.DATABASE
        }
        // The harvest API is suspending; runBlocking makes this H2 call block until it completes.
        val result = runBlocking {
            scentSession.aHarvestAll(url, options)
        }
        scentSession.buildAll(result.tableGroup, options)
        val tableNames = mutableListOf<String>()
        // Tables without rows are dropped before numbering, so stored names run 1, 2, 3 over the
        // kept tables only.
        val tables = result.tableGroup.tables.filter { it.rows.isNotEmpty() }
        tables.forEachIndexed { tid, table ->
            val tableName = buildTableName(url, tid)
            createHarvestResultTable(conn, tableName, table)
            insertHarvestTask(conn, url, tableName, table)
            tableNames.add(tableName)
        }
        conn.commit()
        log.debug("Tables are created | {}", tableNames.joinToString())
        } finally {
            sessionTracker[scentSession.id]?.remove(threadId)
        }
    }

    private fun buildTaskId(url: String): String {
        val hash = abs(url.hashCode()).toString(36)
        var host = URL(url).host
        host = host.removePrefix("www.").substringBeforeLast(".")
        return "$host-$hash".replace(".", "-")
    }

    private fun buildTableName(url: String, tid: Int): String {
        val taskId = buildTaskId(url)
        // Table numbers are 1-based, and hyphens become underscores so the name is a plain SQL
        // identifier, e.g. "PG_EXAMPLE_<HASH>_1".
        val ident = "${taskId}-${1 + tid}".replace('-', '_').uppercase(Locale.getDefault())
        return "PG_$ident"
    }

    /**
     * Creates a table with an IDENTITY ID, one column per harvested column typed INT, DOUBLE or
     * VARCHAR from the column's data flags, and a CREATED timestamp, then inserts every row.
     */
    private fun createHarvestResultTable(conn: Connection, tableName: String, table: OpenMapTable) {
        log.debug("Creating harvest task table {}", tableName)
        val fieldDefines = table.columns.joinToString { col ->
            val type = if (col.data.isInt) "INT" else if (col.data.isFloat) "DOUBLE" else "VARCHAR"
            "${quoteIdentifier(col.name)} $type"
        }
        val fieldNames = table.columns.joinToString { col -> quoteIdentifier(col.name) }
        val createSql = "CREATE TABLE IF NOT EXISTS $tableName( ID IDENTITY, $fieldDefines, CREATED TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);"
        conn.prepareStatement(createSql).use {
            it.executeUpdate()
        }
        // The CREATE is committed before any rows are inserted, and all inserts are committed
        // together at the end.
        conn.commit()
        table.rows.forEach { row ->
            val insertSql = "INSERT INTO $tableName($fieldNames) VALUES(" + (1..row.cells.size).joinToString { "?" } + ")"
            conn.prepareStatement(insertSql).use { stat ->
                require(row.cells.size == table.numColumns)
                row.cells.forEachIndexed { j, datum ->
                    val col = table.columns[j]
                    val parameterIndex = j + 1
                    if (col.data.isInt) {
                        // A value that does not parse as an integer is stored as SQL NULL instead
                        // of failing the row.
                        val int = parseInt(datum)
                        if (int != null) {
                            stat.setInt(parameterIndex, int)
                        } else {
                            stat.setNull(parameterIndex, Types.INTEGER)
                        }
                    } else if (col.data.isFloat) {
                        val double = parseDouble(datum)
                        if (double != null) {
                            stat.setDouble(parameterIndex, double)
                        } else {
                            stat.setNull(parameterIndex, Types.DOUBLE)
                        }
                    } else {
                        // Text columns store the cell's string form; a null cell becomes an empty
                        // string, not SQL NULL.
                        stat.setString(parameterIndex, "${datum ?: ""}")
                    }
                }
                stat.executeUpdate()
            }
        }
        conn.commit()
    }

    private fun quoteIdentifier(name: String): String {
        // Uppercases the name, doubles any embedded quote, and wraps it in double quotes, so
        // my"col becomes "MY""COL".
        return "\"" + name.uppercase(Locale.ENGLISH).replace("\"", "\"\"") + "\""
    }

    /**
     * Returns null for a missing cell, returns an Int value directly, and otherwise parses the
     * value's string form: "12" gives 12, while "12.5" gives null.
     */
    private fun parseInt(cell: OpenMapTable.Cell?): Int? {
        if (cell == null) {
            return null
        }
        val v = cell.value
        if (v is Int) {
            return v
        }
        return "$v".toIntOrNull()
    }

    /**
     * Widens Double or Float values; anything else is parsed from its string form, so "3.5" gives
     * 3.5 and "n/a" gives null.
     */
    private fun parseDouble(cell: OpenMapTable.Cell?): Double? {
        if (cell == null) {
            return null
        }
        val v = cell.value
        if (v is Double || v is Float) {
            return v.toDouble()
        }
        return "$v".toDoubleOrNull()
    }

    private fun createHarvestResultMetaTable(conn: Connection, tableName: String, table: OpenMapTable) {
        val attrNames = HashSet<String>()
        table.columns.forEach { attrNames.addAll(it.attributes.keys) }
        val fieldDefines = table.columns.joinToString { "${quoteIdentifier(it.name)} VARCHAR" }
        val createSql = "CREATE TEMPORARY TABLE IF NOT EXISTS ${tableName}(ID IDENTITY, NAME VARCHAR, $fieldDefines);"
        conn.prepareStatement(createSql).use {
            it.executeUpdate()
        }

        val fields = table.columns.joinToString { quoteIdentifier(it.name) }
        val rows = attrNames.map { listOf(it) + table.metadata.attributeRow(it) }
        rows.forEach { row ->
            val sql = "INSERT INTO $tableName(NAME, $fields) VALUES(" + (1..row.size).joinToString { "?" } + ")"
            conn.prepareStatement(sql).use { stat ->
                row.forEachIndexed { j, datum ->
                    stat.setString(j + 1, "${datum ?: ""}")
                }
                stat.executeUpdate()
            }
        }
    }

    /**
     * The default caps reads at 1000 rows; a limit of 0 returns only the columns.
     */
    private fun queryTable(conn: Connection, tableName: String, limit: Int = 1000): ResultSet {
        val sql = "SELECT * FROM $tableName limit $limit"
        val stat = conn.createStatement()
        return stat.executeQuery(sql)
    }

    /**
     * Checks existence through JDBC metadata; the name must match as stored, which for H2 is the
     * uppercase form used by callers.
     */
    private fun tableExists(conn: Connection, tableName: String): Boolean {
        val metadata = conn.metaData
        val rs = metadata.getTables(null, null, tableName, null)
        return rs.use { it.next() }
    }

    private fun listHarvestTasks(conn: Connection, limit: Int = 1000): ResultSet {
        val sql = "SELECT * FROM WEB_HARVEST_TASKS LIMIT $limit"
        // The result set is scrollable and read-only and closes on commit, so callers must finish
        // reading it before the connection commits.
        val stat = conn.prepareStatement(
            sql,
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT
        )
        return stat.executeQuery()
    }

    private fun queryHarvestTaskTable(conn: Connection, url: String): ResultSet {
        val sql = "SELECT * FROM WEB_HARVEST_TASKS WHERE PORTAL_URL=?"
        // Scrollable so that callers can test isBeforeFirst or rewind with beforeFirst after
        // reading.
        val stat = conn.prepareStatement(
            sql,
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT
        )
        stat.setString(1, url)
        return stat.executeQuery()
    }

    private fun truncateHarvestTaskTable(conn: Connection): Int {
        val sql = "TRUNCATE TABLE WEB_HARVEST_TASKS"
        val stat = conn.createStatement()
        return stat.use { it.executeUpdate(sql) }
    }

    private fun dropHarvestTaskTable(conn: Connection) {
        val sql = "DROP TABLE IF EXISTS WEB_HARVEST_TASKS"
        val stat = conn.prepareStatement(sql)
        stat.executeUpdate()
    }

    private fun insertHarvestTask(conn: Connection, portalUrl: String, tableName: String, table: OpenMapTable) {
        log.debug("Creating harvest task record for $portalUrl with table name $tableName")
        val score = table.data.score
        val numColumns = table.numColumns
        val numRows = table.numRows
        // Counts null cells across all rows; these are the cells that createHarvestResultTable
        // stored as NULL or as an empty string.
        val numNulls = table.rows.sumOf { it.cells.count { it == null } }
        val ds = table.data.dataTypeStatistics
        // Stored as SHOW_SQL so users can copy a query that reads the harvested table.
        val showSql = "SELECT * FROM $tableName;"
        val sql = "INSERT INTO WEB_HARVEST_TASKS($joinedHarvestTaskTableFields) VALUES($harvestTaskTableFieldPlaceholders);"
        val stat = conn.prepareStatement(sql)
        var parameterIndex = 0
        // The pre-increment gives parameter indexes 1 through 18, in the key order of
        // harvestTaskTableFieldDefines.
        stat.setString(++parameterIndex, portalUrl)
        stat.setString(++parameterIndex, tableName)
        stat.setString(++parameterIndex, score.toString())
        stat.setInt(++parameterIndex, numColumns)
        stat.setInt(++parameterIndex, numRows)
        stat.setInt(++parameterIndex, numNulls)
        stat.setInt(++parameterIndex, ds.numLocallyConstants)
        stat.setInt(++parameterIndex, ds.numShortTexts)
        stat.setInt(++parameterIndex, ds.numMediumTexts)
        stat.setInt(++parameterIndex, ds.numTexts)
        stat.setInt(++parameterIndex, ds.numImages)
        stat.setInt(++parameterIndex, ds.numVariables)
        stat.setInt(++parameterIndex, ds.numInts)
        stat.setInt(++parameterIndex, ds.numFloats)
        stat.setInt(++parameterIndex, ds.numNumbers)
        stat.setInt(++parameterIndex, ds.numNumberLikes)
        stat.setInt(++parameterIndex, ds.numMoneyLikes)
        stat.setString(++parameterIndex, showSql)
        stat.use { it.executeUpdate() }

        conn.commit()
    }

    private fun deleteHarvestTask(conn: Connection, url: String): Int {
        // TOP 1000 caps how many rows are removed for the URL in a single call; the returned count
        // is what dropHarvest reports.
        val sql = "DELETE TOP 1000 FROM `WEB_HARVEST_TASKS` WHERE `PORTAL_URL`=?"
        val stat = conn.prepareStatement(sql)
        stat.setString(1, url)
        val affectedRows = stat.use { it.executeUpdate() }
        conn.commit()
        return affectedRows
    }

    /**
     * Creates the registry with an IDENTITY ID, the defined columns and a CREATED timestamp, then
     * adds indexes on PORTAL_URL and TABLE_NAME for the per-URL and per-table lookups.
     */
    private fun createHarvestTaskTableIfAbsent(conn: Connection) {
        if (tableExists(conn, "WEB_HARVEST_TASKS")) {
            return
        }

        val fieldDefines = harvestTaskTableFieldDefines.entries.joinToString { "`${it.key}` ${it.value}" }
        var sql = "CREATE TABLE IF NOT EXISTS WEB_HARVEST_TASKS(ID IDENTITY, $fieldDefines, CREATED TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);"
        val result = conn.prepareStatement(sql).use { it.executeUpdate() }
        conn.commit()
        // DDL reports 0 affected rows, so this check passes unless the update count is negative.
        if (result >= 0) {
            sql = "CREATE INDEX IF NOT EXISTS WEB_HARVEST_TASKS_PORTAL_URL ON WEB_HARVEST_TASKS(PORTAL_URL);"
            conn.prepareStatement(sql).use { it.executeUpdate() }
            sql = "CREATE INDEX IF NOT EXISTS WEB_HARVEST_TASKS_TABLE_NAME ON WEB_HARVEST_TASKS(TABLE_NAME);"
            conn.prepareStatement(sql).use { it.executeUpdate() }
            conn.commit()
        }

        // Polls up to ten times, one second apart, until metadata reports the new table, so the
        // first caller waits at most about ten seconds.
        for (i in 1..10) {
            if (tableExists(conn, "WEB_HARVEST_TASKS")) {
                break
            }
            sleepSeconds(1)
        }
    }
}
