/*
 * Reads one project's clustering-result workbook and the expert answer JSON files from its answer
 * directory, turning each answer file into a LocalDataExpertAnswer. The constructor values are
 * fixed per instance, and every load reads the disk again, so each workbook call returns a new
 * object.
 */
package ai.torrovo.scent.llm

import ai.torrovo.scent.llm.local.LocalDataExpertAnswer
import ai.torrovo.scent.llm.response.DataExpertAnswerV4
import ai.torrovo.scent.ml.clustering.AnswerFile
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText

class DatasetAnalysisLoader(
    private val projectId: String,
    private val answerBaseDir: Path,
    private val clusteringResultXLSXViewPath: Path
) {
    
    fun loadClusteringResultXLSXView(): XSSFWorkbook {
        return XSSFWorkbook(clusteringResultXLSXViewPath.toFile())
    }
    
    fun loadLocalDataExpertAnswers(): List<LocalDataExpertAnswer> {
        // A single file that fails loadLocalDataExpertAnswer, such as one with another project id,
        // makes the whole call throw.
        val files = answerBaseDir.listDirectoryEntries("prompt.*.answer.json")
            .filter { AnswerFile.matches(it.toFile()) }
            .map { it.toFile() }
        
        return files.map { loadLocalDataExpertAnswer(it) }
    }
    
    fun loadDataExpertAnswerOrNull(prediction: Int): DataExpertAnswerV4? {
        // The prediction is part of the name pattern; if several files match, the one picked
        // depends on directory listing order.
        val answerFile = answerBaseDir.listDirectoryEntries("prompt.$projectId.$prediction.*.answer.json")
            .firstOrNull() ?: return null
        return DataExpertAnswerV4.fromJsonOrNull(answerFile.readText())
    }
    
    @Throws(IllegalArgumentException::class)
    fun loadLocalDataExpertAnswer(answerFile: File): LocalDataExpertAnswer {
        val name = AnswerFile.fromFileName(answerFile.name)
        if (name.projectId != projectId) {
            throw IllegalArgumentException("Invalid project id: ${name.projectId}, expected: $projectId")
        }
        
        if (!answerFile.exists()) {
            throw FileNotFoundException("File not found: $answerFile")
        }
        
        // JSON that does not parse leaves the answer null instead of failing, and the assigner
        // then writes placeholder values.
        val answer = DataExpertAnswerV4.fromJsonOrNull(answerFile.readText())
        return LocalDataExpertAnswer(name, answerBaseDir, answer, clusteringResultXLSXViewPath)
    }
}
