/*
 * Runs follow-up harvest tasks: it builds dataset views from a clustering result directory, clears
 * ML labels on stored pages, and builds dated CSV dataset paths. The executor's single
 * ScentSession is reused for every page load and persist in clearAnnotations. The path helpers in
 * the companion need no session and use today's month and day from MonthDay.now().
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.AppPaths
import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.scent.common.clearMLLabels
import ai.torrovo.scent.ml.clustering.ClusteringProject
import ai.torrovo.scent.ql.h2.context.ScentSQLContexts
import ai.torrovo.scent.skeleton.ScentSession
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.Path
import java.time.MonthDay

open class HarvestTaskExecutor(
    val session: ScentSession = ScentSQLContexts.createSession()
) {

    fun buildDatasetViews(clusteringResultBaseDir: Path): Path {
        // Fails early with FileNotFoundException before ClusteringProject tries to read a missing
        // directory.
        if (!Files.exists(clusteringResultBaseDir)) {
            throw FileNotFoundException("The clustering result base directory does not exist: $clusteringResultBaseDir")
        }

        val clusters = ClusteringProject.fromPath(clusteringResultBaseDir)
        clusters.buildViews()

        // The caller gets the project's view base directory, not the clustering input directory.
        return clusters.viewBaseDir
    }

    fun clearAnnotations(urls: Sequence<String>) {
        // The sequence is lazy, so each page is loaded, cleared and persisted before the next URL
        // is loaded.
        urls.map { session.load(it) }
            .forEachIndexed { i, page: WebPage ->
                clearMLLabels(page)
                // Persisting is needed so the cleared labels reach storage, not only the loaded
                // page object.
                session.persist(page)
            }
    }

    companion object {
        private val logger = getLogger(this)

        fun createDatasetPath(ident: String = ""): Path {
            val month = MonthDay.now().monthValue
            val day = MonthDay.now().dayOfMonth
            // An empty ident is left out so the name has no doubled dot.
            val prefix = if (ident.isEmpty()) "dataset." else "dataset.$ident."
            // Month and day are not zero padded: on March 7 with ident "x" this gives
            // dataset.x.3.7.csv.
            return AppPaths.getProcTmpTmp("ml", "$prefix$month.$day.csv")
        }

        fun createDatasetPath(start: Int, limit: Int, ident: String = ""): Path {
            val month = MonthDay.now().monthValue
            val day = MonthDay.now().dayOfMonth
            val prefix = if (ident.isEmpty()) "dataset." else "dataset.$ident."
            // Example: start 0, limit 100 and no ident on March 7 give dataset.3.7.0-100.csv.
            return AppPaths.getProcTmpTmp("ml", "$prefix$month.$day.${start}-${limit}.csv")
        }
    }
}
