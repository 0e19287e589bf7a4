package ai.torrovo.scent.view.builder

import ai.torrovo.pulsar.common.AppFiles
import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.model.PageEntity
import java.nio.file.Path

/**
 * Writes the HTML view of a page entity to [path].
 * */
class EntityViewBuilder(
    val pageEntity: PageEntity,
    val conf: ImmutableConfig,
    val path: Path
) {
    fun build(): Path {
        val doc = HtmlViewBuilder(pageEntity, conf).buildDocument()
        return AppFiles.saveTo(doc.document.outerHtml(), path, true)
    }
}
