package ai.torrovo.scent.common.options

import com.beust.jcommander.IStringConverter
import com.beust.jcommander.ParameterException

/**
 * What the cells of a harvested table hold: AUTO lets the caller choose, SLIM_HTML a slim HTML piece,
 * PLAIN_TEXT text, DATABASE values fit for a database column, NODE the DOM node itself.
 */
enum class CellType {
    AUTO, SLIM_HTML, PLAIN_TEXT, DATABASE, NODE
}

/** Parses a `-cellType` argument by name, in any case, '-' taken as '_'. */
class CellTypeConverter : IStringConverter<CellType> {
    override fun convert(value: String): CellType {
        val name = value.trim().uppercase().replace('-', '_')
        return CellType.entries.firstOrNull { it.name == name } ?: throw ParameterException("Unknown cell type: $value")
    }
}
