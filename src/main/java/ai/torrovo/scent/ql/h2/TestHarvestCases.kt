/*
 * JUnit tests that run harvest SQL functions over the connection and statement inherited from
 * TestBase, printing results with ResultSetFormatter. The drop tests follow a fixed order. First
 * they start a HARVEST for each seed portal URL. Then they drop the tasks, either one URL at a
 * time or all at once. Last, they query WEB_HARVEST_TASKS and SHOW TABLES to print what remains.
 */
package ai.torrovo.scent.ql.h2

import ai.torrovo.pulsar.common.sql.ResultSetFormatter

import org.junit.jupiter.api.Test

class TestHarvestCases: TestBase() {

    @Test
    fun testShowHarvestOptions() {
        execute("CALL HARVEST_OPTIONS()")
    }

    @Test
    fun harvestSuning() {
        // Options follow the address inside the same quoted string, separated by spaces, and the
        // second argument to HARVEST_NTH_TABLE is 1.
        val sql = "SELECT * FROM HARVEST_NTH_TABLE('https://list.suning.com/0-20006-0-0-0-0-0-0-0-0-11635.html -ol a[href~=product]', 1);"
        executeQuery(sql)
    }

    @Test
    fun testDropHarvest() {
        // Each seed destructures into (i, portalUrl), and i + 1 numbers the tasks from one in the
        // printout.
        seeds.forEach { (i, portalUrl) ->
            println("Task #${i + 1}. harvest from url $portalUrl")

            val sql = """SELECT * FROM HARVEST('$portalUrl') AS HARVEST_RESULT"""
            statement.executeQuery(sql)
        }

        seeds.forEach { (i, portalUrl) ->
            println("Drop the ${i + 1}th harvest task: ")

            // The URL is bound as a parameter here, so it needs no quoting, unlike the
            // interpolated HARVEST call above. The use block closes the statement after each seed.
            connection.prepareStatement("CALL DROP_HARVEST(?)").use { st ->
                st.setString(1, portalUrl)
                // Only the call's effect is wanted, so the returned result set is closed at once.
                st.executeQuery().close()
            }

            // Reads back any task row still stored for this portal after its drop.
            val sql = "SELECT * FROM WEB_HARVEST_TASKS WHERE PORTAL_URL=?"
            connection.prepareStatement(sql).use { st ->
                st.setString(1, portalUrl)
                st.executeQuery().use { println(ResultSetFormatter(it)) }
            }
        }

        val sql = "SHOW TABLES"
        println(ResultSetFormatter(statement.executeQuery(sql)))
    }

    @Test
    fun testDropAllHarvestTasks() {
        seeds.forEach { (i, portalUrl) ->
            println("Task #${i + 1}. harvest from url $portalUrl")

            val sql = """SELECT * FROM HARVEST('$portalUrl') AS HARVEST_RESULT"""
            statement.executeQuery(sql)
        }

        // One call takes the place of the per-URL drops in testDropHarvest, and its result is not
        // read.
        var sql = "CALL DROP_ALL_HARVEST_TASKS()"
        statement.execute(sql)

        sql = "SELECT * FROM WEB_HARVEST_TASKS"
        var rs = statement.executeQuery(sql)
        println("All harvest tasks after drop all: ")
        println(ResultSetFormatter(rs))


        sql = "SHOW TABLES"
        rs = statement.executeQuery(sql)
        println(ResultSetFormatter(rs))
    }

    private fun harvest(url: String) {
        // The options go after the URL inside the one quoted argument, so a URL u becomes 'u
        // -expires 1d -itemExpires 100d -cellType PLAIN_TEXT'.
        val configuredUrl = "$url -expires 1d -itemExpires 100d -cellType PLAIN_TEXT"
        val sql = """SELECT * FROM HARVEST('$configuredUrl') AS HARVEST_RESULT"""
        val rs = statement.executeQuery(sql)
        println("Show the harvest result: ")
        println(ResultSetFormatter(rs, asList = true))
    }

    private fun harvestMetadata(url: String) {
        val configuredUrl = "$url -expires 1d -itemExpires 100d -cellType PLAIN_TEXT"
        val sql = """SELECT * FROM HARVEST_METADATA('$configuredUrl') AS HARVEST_RESULT"""
        val rs = statement.executeQuery(sql)
        println("Show the harvest result: ")
        println(ResultSetFormatter(rs, asList = true))
        // Rewinds the cursor so the loop below reads from the first row again, whatever the
        // formatter consumed. JDBC only allows this on a scrollable result set.
        rs.beforeFirst()

        val tables = mutableListOf<String>()
        while (rs.next()) {
            // getString returns null for an SQL NULL, so !! throws if a row has no TABLE_NAME.
            val table = rs.getString("TABLE_NAME")!!
            tables.add(table)
        }

        // Each collected name is spliced unquoted into SQL, so it must be a valid table
        // identifier.
        tables.forEach { table ->
            val sql = "SELECT * FROM $table"
            val rs2 = statement.executeQuery(sql)
            println("Show table $table: ")
            println(ResultSetFormatter(rs2, asList = true))
        }
    }
}
