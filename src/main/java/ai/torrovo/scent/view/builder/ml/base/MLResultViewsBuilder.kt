/*
 * Base class for builders that turn an ML result table into HTML, XLSX and JSON views under one
 * view directory. Subclasses supply fieldListTable and build, and the helpers here write each view
 * format. The view directory is resolved lazily from inputBaseDir and cached in outputBaseDir, so
 * every helper shares one path. columnsPerURL is passed to the HTML and XLSX builders, while
 * filterStrategy only picks the columns of the field-list JSON. buildXLSXViews creates the
 * directory but buildHTMLViews does not, so callers create it first.
 */
package ai.torrovo.scent.view.builder.ml.base

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.common.serialize.json.prettyPulsarObjectMapper
import ai.torrovo.scent.common.Workbook2JSONConverter
import ai.torrovo.scent.ml.MLResultTable
import ai.torrovo.scent.view.builder.ml.MLResultHTMLBuilder
import ai.torrovo.scent.view.builder.ml.MLResultXLSXBuilder
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

abstract class MLResultViewsBuilder(
    val projectId: String,
    val inputBaseDir: Path,
    var outputBaseDir: Path? = null,
    val columnsPerURL: Int = 20
) {
    private val logger = getLogger(this)

    var filterStrategy = MLResultTable.Filter.QUALIFIED

    abstract val fieldListTable: MLResultTable

    /**
     * Only computes the path and does not create it; for inputBaseDir /data/run1 it returns
     * /data/run1.views beside it.
     */
    private fun createViewBaseDir(): Path {
        if (!Files.exists(inputBaseDir)) {
            throw FileNotFoundException("Input base directory does not exist")
        }
        return inputBaseDir.resolveSibling("${inputBaseDir.fileName}.views")
    }

    /**
     * On the first read with no outputBaseDir the derived path is stored there, so later reads
     * skip the existence check and return the same path.
     */
    open val viewBaseDir: Path
        get() {
            return if (outputBaseDir != null) {
                return outputBaseDir!!
            } else {
                val realOutputPath = createViewBaseDir()
                outputBaseDir = realOutputPath

                return realOutputPath
            }
        }

    abstract fun build(rebuild: Boolean = false): Path

    open fun buildHTMLViews(type: String) {
        val baseDir = viewBaseDir
        val builder = MLResultHTMLBuilder(type, projectId, fieldListTable, baseDir, columnsPerURL)
        builder.buildAll()
    }

    /**
     * The parent directory must already exist; an existing file is overwritten because of CREATE
     * with TRUNCATE_EXISTING.
     */
    open fun buildFieldListJSONView(outputFile: Path) {
        // keep only the columns accepted by the filter strategy
        fieldListTable.filterColumnList(filterStrategy).let {
            val mapper = prettyPulsarObjectMapper()
            val json = mapper.writeValueAsString(it)

            Files.writeString(outputFile, json, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)
        }
    }

    open fun buildJSONView(workbookFile: Path, outputFile: Path) {
        Workbook2JSONConverter().convert(workbookFile, outputFile)
    }

    open fun buildJSONView(workbook: XSSFWorkbook, outputFile: Path) {
        Workbook2JSONConverter().convert(workbook).let { Files.writeString(outputFile, it, Charsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING) }
    }

    open fun buildXLSXViews(): Path {
        // createDirectories also succeeds when the directory already exists and returns the path,
        // which is reused below.
        val baseDir = Files.createDirectories(viewBaseDir)
        val builder = MLResultXLSXBuilder("", projectId, fieldListTable, baseDir, columnsPerURL)
        builder.buildAll()
        return baseDir
    }

    /**
     * Uses the filter argument instead of filterStrategy and writes beside outputFile, in its
     * parent directory.
     */
    open fun buildXLSXView(filter: MLResultTable.Filter, outputFile: Path): Path {
        val builder = MLResultXLSXBuilder("clustering", projectId, fieldListTable, outputFile.parent, columnsPerURL)
        builder.build(outputFile, fieldListTable.filterColumnList(filter))
        return outputFile
    }
}
