package ai.torrovo.pulsar.ql.h2

import org.h2.tools.SimpleResultSet
import java.sql.Types

/**
 * Adds a VARCHAR column.
 */
fun SimpleResultSet.addColumn(name: String) = addColumn(name, Types.VARCHAR, 0, 0)
