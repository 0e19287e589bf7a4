/*
 * Keeps the harvest results of one project id in its own directory and delegates encoding and
 * export info files to a training EncodeProject built from the same id. Path fields marked
 * RequiredDirectory are found by reflection and created both on construction and before info files
 * are written. createInfoFiles then writes the encoding, export and clustering info files in that
 * order.
 */
package ai.torrovo.scent.ml.harvest

import ai.torrovo.pulsar.common.RequiredDirectory
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.ml.encoding.EncodeProject
import java.nio.file.Files
import java.nio.file.Path
import java.time.OffsetDateTime
import smile.io.CSV

class HarvestProject(
    val id: String
) {
    val encodeProject = EncodeProject(id, EncodeProject.Type.TRAINING)

    @RequiredDirectory
    val resultBaseDir = MLPaths.harvestResultBaseDir.resolve(id)

    @RequiredDirectory
    val predictionAndMinimalFeaturesBaseDir = resultBaseDir.resolve("predictionAndMinimalFeatures")

    /**
     * Placed after the annotated fields so their paths are already set when createDirectories
     * reads them by reflection.
     */
    init {
        createDirectories()
    }

    val htmlFileCount get() = encodeProject.htmlFileCount

    val hasHTMLFile get() = encodeProject.hasHTMLFile

    fun createPredictionAndMinimalDataset() {
        if (!Files.exists(encodeProject.datasetPath)) {
            return
        }

        val baseDir = resultBaseDir.resolve("predictionAndMinimalFeatures").also { Files.createDirectories(it) }
        CSV().read(encodeProject.datasetPath)
    }

    fun createEncodingInfoFile(params: Map<String, String>) {
        encodeProject.createEncodeInfoFile(params)
    }

    fun createExportInfoFile(params: Map<String, String>) {
        encodeProject.createExportInfoFile(params)
    }

    fun createClusteringInfoFile(params: Map<String, String>) {
        val path = resultBaseDir.resolve("clusteringInfo.txt")
        Files.writeString(path, buildInfo(params))
    }

    fun createInfoFiles(params: Map<String, String> = mapOf()) {
        createDirectories()
        encodeProject.createDirectories()

        createEncodingInfoFile(params)
        createExportInfoFile(params)
        createClusteringInfoFile(params)
    }

    /**
     * Only fields carrying RequiredDirectory whose value is a Path are considered, and existing
     * directories are skipped.
     */
    fun createDirectories() {
        HarvestProject::class.java.declaredFields
            .filter { it.annotations.any { it is RequiredDirectory } }
            .mapNotNull { it[this] as? Path }
            .filter { !Files.exists(it) }
            .forEach { Files.createDirectories(it) }
    }

    /**
     * For params {a=1} this yields a: 1, then projectId and buildTime lines; empty params skip the
     * separating newline.
     */
    private fun buildInfo(params: Map<String, String>): String {
        var info = params.map { it.key + ": " + it.value }.joinToString("\n")
        if (info.isNotEmpty()) {
            info += "\n"
        }
        info += """
            projectId: $id
            buildTime: ${OffsetDateTime.now()}
        """.trimIndent()
        return info
    }
}
