/*
 * Pairs an optional parsed expert answer with its answer file, base directory and spreadsheet view
 * path.
 */
package ai.torrovo.scent.llm.local

import ai.torrovo.scent.llm.response.DataExpertAnswerV4
import ai.torrovo.scent.ml.clustering.AnswerFile
import java.nio.file.Path

data class LocalDataExpertAnswer(
    val answerFile: AnswerFile,
    val answerBaseDir: Path,
    val answer: DataExpertAnswerV4?,
    val clusteringResultXLSXViewPath: Path,
)
