/*
 * Runs scent SQL functions through H2 in three ways: through the H2 console against a TCP server,
 * through connections of a ScentSQLContext, and through table functions while H2 serializes Java
 * objects. The companion's setup runs once for the class and fills the shared lateinit fields. It
 * sets the h2.sessionFactory property before it builds the context and the TCP server, so sessions
 * opened afterwards come from that factory class. Teardown undoes the steps in the reverse order
 * and clears the property, so later classes in the same JVM do not inherit the factory.
 */
package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.ql.context.SQLContexts
import ai.torrovo.pulsar.skeleton.LoadTestPages
import ai.torrovo.scent.ql.h2.context.ScentSQLContext
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import ai.torrovo.scent.ql.h2.udfs.ExtractPieceFunctions
import ai.torrovo.scent.tools.h2.LocalH2Console
import org.h2.engine.SysProperties
import org.h2.tools.Server
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ScentXSqlTest {
    companion object {
        /**
         * Shared by all tests of the class; set only in setup, so touching them before it runs
         * throws UninitializedPropertyAccessException.
         */
        private lateinit var pages: LoadTestPages
        private lateinit var context: ScentSQLContext
        private lateinit var server: Server

        @JvmStatic
        @BeforeAll
        fun setup() {
            LoadTestPages.startMongo("scentXSqlTest")
            pages = LoadTestPages()
            // Must come before ScentSQLContexts.create and the server start, or sessions opened by
            // them would not go through this factory.
            System.setProperty("h2.sessionFactory", "ai.torrovo.scent.ql.h2.H2SessionFactory")
            context = ScentSQLContexts.create()
            // Binding port 0 lets the OS pick a free port; use closes the socket at once, so the
            // H2 TCP server can bind the same number.
            val port = ServerSocket(0).use { it.localPort }
            server = Server.createTcpServer("-tcpPort", "$port").start()
        }

        @JvmStatic
        @AfterAll
        fun teardown() {
            // Teardown runs in the reverse order of setup: server, context, property, then pages.
            server.stop()
            context.close()
            // Cleared so that other test classes in the same JVM get H2's default session
            // handling.
            System.clearProperty("h2.sessionFactory")
            pages.close()
        }
    }

    /** runs the statements in the H2 shell against the TCP server, as `H2Shell -sql ...` does */
    private fun shell(sql: String): String {
        // Console output goes to an in-memory buffer with auto-flush, so the returned text holds
        // both results and H2's error messages.
        val bytes = ByteArrayOutputStream()
        val console = LocalH2Console()
        console.setOut(PrintStream(bytes, true))
        // Set on each call from the server's actual port; the URL names an in-memory database
        // served over TCP, so all shell calls share it while the server runs. The property stays
        // set after the call.
        System.setProperty("scent.h2.url", "jdbc:h2:tcp://127.0.0.1:${server.port}/mem:scent_xsql")
        console.runTool("-sql", sql)
        return bytes.toString()
    }

    @Test
    fun `the H2 shell answers harvest options, EXT and DOM functions through the session factory, and H2's error for a bad name`() {
        val options = shell("CALL HARVEST_OPTIONS()")
        assertTrue("LOAD OPTION" in options && "HARVEST OPTION" in options && "-outLinkSelector" in options, options)

        // The backslash keeps Kotlin from reading $12 as a template, so the SQL literal is exactly
        // 'Total: $12.50'.
        assertTrue("12.50" in shell("SELECT EXT_PRICE('Total: \$12.50')"))
        assertTrue("Title B" in shell("SELECT DOM_FIRST_TEXT(DOM_LOAD('${pages.base}/b.html'), 'h1')"))

        // An unknown function does not throw here: the console prints H2's error text, so the
        // error is checked as a substring of the output.
        val error = shell("SELECT DOM_NO_SUCH_FUNCTION(1)")
        assertTrue("Function \"DOM_NO_SUCH_FUNCTION\" not found" in error, error)
    }

    @Test
    fun `a session of the context is paired with an H2 session, with the scent groups callable`() {
        val session = ScentSQLContexts.createSession()
        // assertSame needs the identical object, so this shows that the context from
        // SQLContexts.create() finds the new session under its id.
        assertSame(session, SQLContexts.create().getSession(session.id))
        assertTrue(ExtractPieceFunctions::class.java in session.registeredAllUdfClasses)

        context.randomConnection.use { conn ->
            val st = conn.createStatement()
            // The trailing comma makes H2 read a one-element row value instead of a bracketed
            // expression; the same text is spliced into two queries below.
            val dom = "(DOM_LOAD('${pages.base}/a.html'),)"
            st.executeQuery("SELECT * FROM DOM_DESCRIBE($dom, '#list')").use { rs ->
                val rows = generateSequence { if (rs.next()) rs.getString("FEATURE") to rs.getDouble("MAX") else null }.toMap()
                assertEquals(800.0, rows["width"])
            }
            st.executeQuery("SELECT DOM_GENERATE_STATISTIC_PATH($dom, '#list', 'width, img')").use { rs ->
                rs.next()
                // The expected path is built from the two requested features of #list: width 800
                // and one img.
                assertEquals("*:expr(width==800 && img==1)", rs.getString(1))
            }
            st.executeQuery("CALL DROP_ALL_HARVEST_TASKS()").use { rs ->
                rs.next()
                // The call returns a count, and this test expects 0 for it.
                assertEquals(0, rs.getInt(1))
            }
        }
    }

    @Test
    fun `DROP_ALL_HARVEST_TASKS drops the tables of all tasks, also past the first thousand`() {
        context.randomConnection.use { conn ->
            val st = conn.createStatement()
            // Empties the task tables first, so only the rows inserted below are present.
            st.executeQuery("CALL DROP_ALL_HARVEST_TASKS()").close()
            // SYSTEM_RANGE(1, 1001) yields X = 1..1001, so there are 1001 task rows named PG_T1 to
            // PG_T1001; only the last has a real table, and it lies past the first 1000 rows.
            st.executeUpdate("INSERT INTO WEB_HARVEST_TASKS(PORTAL_URL, TABLE_NAME, SCORE) SELECT 'http://p/', 'PG_T' || X, '0' FROM SYSTEM_RANGE(1, 1001)")
            st.executeUpdate("CREATE TABLE PG_T1001(A INT)")
            st.executeQuery("CALL DROP_ALL_HARVEST_TASKS()").close()
            // getTables with the exact name returns no row once the drop reached task 1001.
            assertFalse(conn.metaData.getTables(null, null, "PG_T1001", null).use { it.next() })
        }
    }

    @Test
    fun `the path DOM_GENERATE_STATISTIC_PATH makes of an element selects it in LOAD_AND_SELECT`() {
        context.randomConnection.use { conn ->
            val path = conn.createStatement().executeQuery("SELECT DOM_GENERATE_STATISTIC_PATH((DOM_LOAD('${pages.base}/a.html'),), '#list')")
                .use { rs -> rs.next(); rs.getString(1) }
            // The generated path is used as the selector, and it must match exactly one element,
            // the one with id list; path is the failure message.
            conn.createStatement().executeQuery("SELECT DOM_ATTR(DOM, 'id') FROM LOAD_AND_SELECT('${pages.base}/a.html', '$path')").use { rs -> assertEquals(listOf("list"), generateSequence { if (rs.next()) rs.getString(1) else null }.toList(), path) }
        }
    }

    @Test
    fun `table functions give a DOM row per element, also where H2 serializes Java objects, and XSQL_HELP lists the functions`() {
        context.randomConnection.use { conn ->
            // the DOM rows pass through serialization, as in a persistent database
            SysProperties.serializeJavaObject = true
            val sql = "SELECT DOM_FIRST_TEXT(DOM, 'a') AS A, DOM_CH(DOM) AS CH, DOM_IMG(DOM) AS IMG, DOM_ALL_IMGS(DOM, 'div') AS IMGS " +
                    "FROM LOAD_AND_SELECT('${pages.base}/a.html', '#list')"
            conn.createStatement().executeQuery(sql).use { rs ->
                assertTrue(rs.next())
                assertEquals("to B", rs.getString("A"))
                assertTrue(rs.getInt("CH") > 0)
                assertEquals(1, rs.getInt("IMG"))
                // The image src comes back as an absolute URL under pages.base; single() requires
                // exactly one image in the div elements.
                assertEquals("${pages.base}/x.png", (rs.getArray("IMGS").array as Array<*>).single())
            }
            SysProperties.serializeJavaObject = false

            val names = conn.createStatement().executeQuery("SELECT NAME FROM XSQL_HELP()").use { rs ->
                generateSequence { if (rs.next()) rs.getString(1) else null }.toList()
            }
            // Every listed name must appear; other names may appear as well.
            assertTrue(listOf("DOM_LOAD", "LOAD_AND_GET_FEATURES", "HARVEST_NTH_TABLE", "NEWS_LOAD_AND_EXTRACT", "HARVEST_ARTICLES", "XSQL_HELP")
                .all { it in names }, names.toString())
        }
    }
}
