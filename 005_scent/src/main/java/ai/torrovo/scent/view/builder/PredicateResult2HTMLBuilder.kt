package ai.torrovo.scent.view.builder

import java.nio.file.Paths

fun main() {
    val csvPath = Paths.get("D:\\workspace\\data\\202401\\part-00001-33119418-d01a-4a07-8618-1c168ac06a5a-c000.csv")
    // This relative path resolves against the working directory.
    val htmlPath = Paths.get("target/data/predicate_results.html")

    val converter = PredicateResult2HTMLBuilder(
        listOf(csvPath), htmlPath
    )
    converter.build()
}
