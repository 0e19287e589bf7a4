/*
 * Holds the OpenMapTables harvested for one portal URL and derives the project directory and the
 * HTML view file paths from that URL's project id. Building an instance touches the filesystem: it
 * creates the project directory and moves any existing views directory to a numbered backup before
 * creating a fresh one.
 */
package ai.torrovo.scent.entities

import ai.torrovo.pulsar.common.OpenMapTable
import ai.torrovo.pulsar.common.warnUnexpected
import ai.torrovo.scent.common.MLPaths
import ai.torrovo.scent.dom.HNormUrl
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.moveTo

class PageTableGroup(
    val portalUrl: HNormUrl,
    /**
     * The page table group name.
     * */
    var groupName: String = generateName(portalUrl),

    val tables: List<OpenMapTable> = emptyList()
) {
    companion object {
        private val insts = AtomicInteger()

        val EMPTY = PageTableGroup(HNormUrl.NIL)

        fun generateName(url: HNormUrl) = url.hOptions.projectId
    }

    /**
     * Taken from a counter shared by all instances, so EMPTY, built when the companion is
     * initialized, also consumes a number.
     */
    val sequence = insts.incrementAndGet()

    var isSorted = false

    val projectBaseDir = MLPaths.harvestResultBaseDir.resolve(projectId)

    /**
     * Computed once, during construction, after projectBaseDir; this is where the view directory
     * is rotated and created.
     */
    var viewBaseDir = getBaseViewDir()

    /**
     * This and the next two properties are fixed from the constructor list.
     */
    val isEmpty = tables.isEmpty()

    val isNotEmpty = tables.isNotEmpty()

    val size = tables.size

    val spec get() = portalUrl.spec

    /**
     * The configured url of the portal.
     * */
    val command get() = portalUrl.configuredUrl

    val projectId get() = portalUrl.hOptions.projectId

    /**
     * Path of the flow view.
     * */
    val flowViewPath get() = viewBaseDir.resolve("$groupName.flow.html")

    /**
     * Path of the table view.
     * */
    val tableViewPath get() = viewBaseDir.resolve("$groupName.html")

    val recognizedComponents get() = if (tables.isEmpty()) listOf() else tables.first().data.recognizedComponents

    override fun toString(): String {
        return "PageTableGroup(projectId: $projectId, groupName: $groupName, projectBaseDir: $projectBaseDir)"
    }

    /**
     * Moves an existing views directory aside as a numbered backup and creates a fresh one.
     * */
    private fun getBaseViewDir(): Path {
        projectBaseDir.createDirectories()
        val viewDir = projectBaseDir.resolve("views")
        // The glob also matches views itself, so with views and views.1 present the count is 2 and
        // views is moved to views.2.
        val backups = projectBaseDir.listDirectoryEntries("views*").count { it.isDirectory() }
        if (backups > 0 && viewDir.exists()) {
            // A failed move is only logged, and the existing views directory is then reused.
            kotlin.runCatching { viewDir.moveTo(viewDir.resolveSibling("views.$backups")) }.onFailure { warnUnexpected(this, it) }
        }

        projectBaseDir.resolve("views").createDirectories()
        return projectBaseDir.resolve("views")
    }
}
