package ai.torrovo.scent.ml

import ai.torrovo.scent.common.MLPaths
import java.nio.file.Path
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * Project ids: "p" and the epoch seconds of the project's start, e.g. p1723201624.
 * */
object MLProject {
    fun newProjectId(): String = projectId(Instant.now())

    /**
     * All projects started within the same hour share the id.
     * */
    fun perHourProjectId(): String = projectId(Instant.now().truncatedTo(ChronoUnit.HOURS))

    /**
     * The id of the project whose folder holds the path: the nearest folder name (the path's own name included)
     * that looks like a project id, or null if none does.
     * */
    fun findProjectId(path: Path): String? {
        return path.toList().map { it.toString() }.lastOrNull { MLPaths.projectBaseDirPattern.matches(it) }
    }

    private fun projectId(time: Instant) = "p" + time.epochSecond
}
