/*
 * Checks that an XLSX dataset and a directory of expert answer files exist, loads both through
 * DatasetAnalysisLoader, and writes each answer's field name, analysis texts, verifying prediction
 * and sample into the columns of the workbook's first sheet. Control runs from
 * loadAndAssignExpertAnalysis into loadDatasetAndAnalysis, then into fillExpertLabelRow, which
 * renames clashing field names with refineDataAnalysis and writes each cell through setCellValue.
 * The workbook and the answer objects are changed in memory and returned in the same
 * DatasetAndAnalysis; nothing here saves the workbook.
 */
package ai.torrovo.scent.llm

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.scent.llm.local.LocalDataExpertAnswer
import ai.torrovo.scent.ml.clustering.ClusteringProject
import org.apache.commons.lang3.StringUtils
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFSheet
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists

class DatasetAnalysisAssigner {
    
    private val logger = getLogger(this)
    
    @Throws(IllegalArgumentException::class, FileNotFoundException::class)
    fun loadAndAssignExpertAnalysis(datasetFile: File, answerBaseDir: File): DatasetAndAnalysis {
        return loadAndAssignExpertAnalysis(datasetFile.toPath(), answerBaseDir.toPath())
    }
    
    /**
     * Load the dataset and data analysis provided by experts.
     * */
    @Throws(IllegalArgumentException::class, FileNotFoundException::class)
    fun loadDatasetAndAnalysis(datasetFile: Path, answerBaseDir: Path): DatasetAndAnalysis {
        if (!datasetFile.exists()) {
            throw FileNotFoundException("The dataset file does not exist.")
        }
        
        if (!answerBaseDir.exists()) {
            throw FileNotFoundException("The answer base directory does not exist.")
        }
        
        // This only requires some entry with "answer" in its name; the loader applies its own
        // stricter pattern, so the loaded list can still come back empty below.
        if (answerBaseDir.listDirectoryEntries("*answer*").isEmpty()) {
            throw FileNotFoundException("The answer base directory does not contain any answer file | $answerBaseDir")
        }
        
        if (datasetFile.extension != "xlsx") {
            throw IllegalArgumentException("The dataset file must be in XLSX format.")
        }
        
        // The project is resolved from the answer directory, and its id lets the loader reject
        // answer files whose names carry a different id.
        val project = ClusteringProject.fromPath(answerBaseDir)
        val answerLoader = DatasetAnalysisLoader(project.id, answerBaseDir, datasetFile)
        
        val datasetXLSX = answerLoader.loadClusteringResultXLSXView()
        val analysis = answerLoader.loadLocalDataExpertAnswers()
        
        if (analysis.isEmpty()) {
            logger.warn("No data expert answer loaded in expected directory | {}", answerBaseDir)
            return DatasetAndAnalysis(datasetXLSX, listOf())
        }
        
        logger.info("{} data expert answer loaded | {}", analysis.size, answerBaseDir)
        logger.info("Clustering result XLSX view loaded form {}", datasetFile)
        
        return DatasetAndAnalysis(datasetXLSX, analysis)
    }
    
    /**
     * Load the dataset and fill the expert analysis into the dataset to build a complete data analysis XLSX file.
     * */
    @Throws(IllegalArgumentException::class, FileNotFoundException::class)
    fun loadAndAssignExpertAnalysis(datasetFile: Path, answerBaseDir: Path): DatasetAndAnalysis {
        if (answerBaseDir.notExists()) {
            throw FileNotFoundException("The answer base directory does not exist | $answerBaseDir")
        }
    
        if (answerBaseDir.listDirectoryEntries("*answer*").isEmpty()) {
            throw FileNotFoundException("The answer base directory does not contain any answer file | $answerBaseDir")
        }

        val datasetAndAnalysis = loadDatasetAndAnalysis(datasetFile, answerBaseDir)
        val (dataset, analysis) = datasetAndAnalysis
        
        // With no answers the workbook comes back untouched; otherwise the same object is returned
        // after its first sheet is filled in place.
        if (analysis.isEmpty()) {
            return datasetAndAnalysis
        }
        
        // Only the first sheet is filled.
        val sheet = dataset.getSheetAt(0)
        
        fillExpertLabelRow(sheet, analysis)
        
        return datasetAndAnalysis
    }
    
    /**
     * For confusing field names, such as multiple clusters with the same description,
     * add a unique postfix to the field name to avoid name clash.
     * */
    fun refineDataAnalysis(analysisList: List<LocalDataExpertAnswer>) {
        // for every field name, if there are more than one, add a numerical suffix to it.
        val fieldNameMap = analysisList
            .groupBy { it.answer?.namingTask?.fieldName ?: "." }
        
        // Example: three answers named "price" become "price1", "price2" and "price3" in list
        // order, and a name used once is kept. Answers without an answer or naming task share the
        // "." key, but the safe-call assignment skips them.
        fieldNameMap
            .forEach { (fieldName, answers) ->
                if (answers.size > 1) {
                    // for every answer, set its field name plus a unique number as the postfix
                    answers.forEachIndexed { i, answer -> answer.answer?.namingTask?.fieldName = fieldName + (i + 1) }
                }
            }
    }
    
    /**
     * Reads cluster labels from row 1 and, for each column from index 2, looks up the answer whose
     * prediction matches the label and writes its texts into rows 3 to 10.
     */
    private fun fillExpertLabelRow(sheet: XSSFSheet, analysis: List<LocalDataExpertAnswer>) {
        if (analysis.isEmpty()) {
            logger.warn("The answers are empty.")
            return
        }
        
        // Row 0 only sets the column count; lastCellNum is one past the last cell index, so a
        // header with cells 0 to 5 gives columns 2 to 5.
        val firstRow = sheet.getRow(0)
        if (firstRow == null) {
            logger.warn("The header row is missing in the XLSX sheet.")
            return
        }
        
        refineDataAnalysis(analysis)
        
        val lastCellNumber =firstRow.lastCellNum
        
        // If two answers share one prediction, the later one in the list wins.
        val answers = analysis.associateBy { it.answerFile.prediction }
        
        // Rows 1 to 3 are created when missing so the reads below never hit null; rows 4 to 10 are
        // not created, and setCellValue skips any row or cell that does not exist.
        val headerRow = (sheet.getRow(1) ?: sheet.createRow(1))
        val contentRow = (sheet.getRow(2) ?: sheet.createRow(2))
        val expertTitleSRCRow = (sheet.getRow(3) ?: sheet.createRow(3))
        
        // For every new field, fill the following rows:
        // 3. expertTitle0
        // 4. expertTitle1
        // 5. analysis.namingTask.analysis.formatAnalysis
        // 6. analysis.namingTask.analysis.contentAnalysis
        // 7. analysis.namingTask.analysis.contextVerification
        // 8. analysis.namingTask.analysis.otherAnalysis
        // 9. prediction of the verifying model
        // 10. the sampled value
        for (i in 2 until lastCellNumber) {// skip the first 2 columns
            // Row 1 cells are expected to hold text, since POI's getStringCellValue throws on a
            // numeric cell.
            val value = (headerRow.getCell(i) ?: headerRow.createCell(i)).stringCellValue
            // Example: "C3" yields 3, and "7" yields 7 because substringAfter returns the whole
            // text when no C is present. "Cluster" yields "-1" because "luster" is not a number.
            val prediction: Any = value.substringAfter("C").toIntOrNull() ?: "-1"
            // This shadows the list parameter; when no answer matches, every text below falls back
            // to ".", the sample to empty and the prediction to "N/A".
            val analysis = answers[prediction]?.answer
            
            val fieldName = analysis?.namingTask?.fieldName ?: "."
            // Keeps the text after the first colon of the first sample, so "age: 42" becomes "
            // 42"; a sample without a colon is kept whole.
            val sample = analysis?.samples?.getOrNull(0)?.substringAfter(":") ?: ""
            val contentAnalysis = analysis?.namingTask?.analysis?.contentAnalysis ?: "."
            val formatAnalysis = analysis?.namingTask?.analysis?.formatAnalysis ?: "."
            val contextVerification = analysis?.namingTask?.analysis?.contextVerification ?: "."
            val otherAnalysis = analysis?.namingTask?.analysis?.otherAnalysis?: "."
            val verifyingPrediction = (analysis?.metadata ?: emptyMap())["prediction"] ?: "N/A"
            
            setCellValue(sheet, 3, i, fieldName)
            setCellValue(sheet, 4, i, fieldName)
            setCellValue(sheet, 5, i, formatAnalysis)
            setCellValue(sheet, 6, i, contentAnalysis)
            setCellValue(sheet, 7, i, contextVerification)
            setCellValue(sheet, 8, i, otherAnalysis)
            setCellValue(sheet, 9, i, verifyingPrediction)
            setCellValue(sheet, 10, i, sample)
        }
    }
    
    /**
     * Writes value at row i, column j unless the row's first cell is numeric, either by type or as
     * digit-only text such as "12"; it never creates rows or cells.
     */
    private fun setCellValue(sheet: XSSFSheet, i: Int, j: Int, value: String) {
        val firstCell = sheet.getRow(i)?.getCell(0)
        if (firstCell?.cellType == CellType.NUMERIC) {
            return
        }
        val firstValue = firstCell?.stringCellValue ?: ""
        if (StringUtils.isNumeric(firstValue)) {
            // rows whose first cell is numeric are left untouched
            return
        }
        
        sheet.getRow(i)?.getCell(j)?.setCellValue(value)
    }
}

fun main() {
    // Builds the XLSX views of the most recent project before assigning the expert analysis, then
    // prints up to 20 rows of the result.
    val project = ClusteringProject.lastProject()
    project.buildXLSXViews()
    val analysis = project.assignExpertAnalysis()
    analysis.show()
}
