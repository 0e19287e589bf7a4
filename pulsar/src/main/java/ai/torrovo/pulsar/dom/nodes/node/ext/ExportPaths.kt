package ai.torrovo.pulsar.dom.nodes.node.ext

import ai.torrovo.pulsar.common.AppPaths
import java.nio.file.Path

/**
 * Where the views of a document are exported, one file per view type under the export directory.
 * */
class ExportPaths(val uri: String) {
    enum class Type { TILE, ENTITY, PORTAL, ANNOTATED }

    val tileView: Path get() = byType(Type.TILE)
    val entityView: Path get() = byType(Type.ENTITY)
    val portal: Path get() = byType(Type.PORTAL)
    val annotatedView: Path get() = byType(Type.ANNOTATED)

    fun byType(type: Type): Path {
        return AppPaths.DOC_EXPORT_DIR.resolve(type.name.lowercase()).resolve(AppPaths.fromUri(uri) + ".htm")
    }
}
