package ai.torrovo.scent.view.builder.ml.clustering

import ai.torrovo.scent.ml.clustering.ClusteringProject

/**
 * Builds the views for the most recent clustering project, then prints their directory.
 */
fun main() {
    val project = ClusteringProject.lastProject()
    project.buildViews(true)
    println("Views built: ${project.viewBaseDir}")
}
