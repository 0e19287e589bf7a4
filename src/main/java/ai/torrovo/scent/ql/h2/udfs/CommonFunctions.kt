/*
 * Exposes a DOM-namespace SQL function that lists every load option and harvest option in one
 * five-column result set, with each row tagged by its group.
 */
package ai.torrovo.scent.ql.h2.udfs

import ai.torrovo.pulsar.ql.common.ResultSets
import ai.torrovo.pulsar.ql.common.annotation.UDFGroup
import ai.torrovo.pulsar.ql.common.annotation.UDFunction
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions
import ai.torrovo.scent.dom.HarvestOptions

import java.sql.ResultSet

import kotlin.jvm.JvmStatic

@UDFGroup(namespace = "DOM")
object CommonFunctions {
    @JvmStatic
    @UDFunction(deterministic = true, hasShortcut = true,
            description = "Show all load options and harvest options, almost every X-SQL function who has an url parameter " +
                    "can be configured by adding load options to the url, " +
                    "and for harvest functions, the harvest options are applicable")
    fun harvestOptions(): ResultSet {
        val columnNames = arrayOf("GROUP", "OPTION", "TYPE", "DEFAULT", "DESCRIPTION")
        val rs = ResultSets.newSimpleResultSet(*columnNames)
        // Each help entry is spread after the group name, so it fills the option, type, default
        // and description columns.
        LoadOptions.helpList.forEach { rs.addRow( *arrayOf("LOAD OPTION", *it.toTypedArray()) ) }
        HarvestOptions.helpList.forEach { rs.addRow( *arrayOf("HARVEST OPTION", *it.toTypedArray()) ) }
        return rs
    }
}
