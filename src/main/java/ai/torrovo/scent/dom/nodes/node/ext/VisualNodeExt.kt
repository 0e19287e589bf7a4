package ai.torrovo.scent.dom.nodes.node.ext

import ai.torrovo.pulsar.dom.nodes.node.ext.NullableMapField
import ai.torrovo.scent.dom.nodes.VisualComponent
import ai.torrovo.scent.dom.nodes.VisualDocument
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node

/** The visual document made over this document, see [VisualDocument] */
var Document.visualDocument: VisualDocument? by NullableMapField()

/** The visual component rooted at this node */
var Node.visualComponent: VisualComponent? by NullableMapField()

val Node.isComponent: Boolean get() = visualComponent != null
