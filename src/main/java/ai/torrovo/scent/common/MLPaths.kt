package ai.torrovo.scent.common

import ai.torrovo.pulsar.common.AppPaths
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The folders of the ML projects: harvest results, clustering (unsupervised) and classifier (prediction) results,
 * prompt tasks and their answers. All lie under one base folder, set by the system property [BASE_DIR_KEY]
 * (default: `ml` under the app data dir);
 * paths are read on every access, so changing the setting moves every project.
 * */
object MLPaths {
    const val BASE_DIR_KEY = "scent.ml.base.dir"

    val baseDir: Path get() = System.getProperty(BASE_DIR_KEY)?.let { Path.of(it) } ?: AppPaths.get("ml")

    val harvestResultBaseDir: Path get() = baseDir.resolve("harvest")
    /**
     * Datasets waiting for an unsupervised learning task, and the results of those tasks.
     * */
    val learnUnsupervisedBaseDir: Path get() = baseDir.resolve("learn/unsupervised")
    val unsupervisedTaskResultBaseDir: Path get() = baseDir.resolve("result/unsupervised")
    val predictionDatasetBaseDir: Path get() = baseDir.resolve("result/prediction")
    /**
     * Prompts waiting for an LLM, and the answer files, one folder per project.
     * */
    val promptTaskBaseDir: Path get() = baseDir.resolve("prompt")
    val promptTaskResultBaseDir: Path get() = baseDir.resolve("result/prompt")
    val encodeBaseDir: Path get() = baseDir.resolve("encode")

    /**
     * A project id is "p" and the epoch seconds, e.g. p1723201624; older ids are plain digits.
     * */
    val projectBaseDirPattern = Regex("p?\\d+")

    /**
     * prompt.<projectId>.<prediction>[.<label>].answer.<extension>; the label may be empty: "prompt.p1.0..answer.json".
     * Groups: projectId, prediction, label, extension.
     * */
    val answerFileNamePattern = Regex("^prompt\\.(p?\\d+)\\.(\\d+)\\.(?:([^.]*)\\.)?answer\\.(\\w+)$")

    /**
     * prompt.<projectId>.<prediction>[.<label>].<extension>, not an answer file. Groups: projectId, prediction, label, extension.
     * */
    val promptFileNamePattern = Regex("^prompt\\.(p?\\d+)\\.(\\d+)\\.(?:((?!answer\\.)[^.]*)\\.)?(\\w+)$")

    /**
     * Copy a prompt file to the prompt task folder, where the LLM side picks it up.
     * */
    fun copyToPrompt(path: Path): Path = copyTo(path, promptTaskBaseDir)

    /**
     * Copy a dataset to the unsupervised learning folder, where the clustering task picks it up.
     * */
    fun copyToLearnUnsupervised(path: Path): Path = copyTo(path, learnUnsupervisedBaseDir)

    private fun copyTo(path: Path, dir: Path): Path {
        Files.createDirectories(dir)
        return Files.copy(path, dir.resolve(path.fileName), StandardCopyOption.REPLACE_EXISTING)
    }
}
