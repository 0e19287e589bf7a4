package ai.torrovo.scent.persist

import ai.torrovo.scent.dom.web.PlainWebNode
import org.springframework.data.annotation.Id
import org.springframework.data.mongodb.core.index.Indexed
import org.springframework.data.mongodb.core.mapping.Document
import java.time.Instant

/**
 * A web node kept in Mongo under a [topic]: a node of a page, known by its anchor, with the anchors found under it.
 */
@Document
data class WebNodePersistable(
    @Indexed
    var topic: String,
    var node: PlainWebNode,
    var createdAt: Instant = Instant.now(),
    @Id
    var id: String? = null,
)
