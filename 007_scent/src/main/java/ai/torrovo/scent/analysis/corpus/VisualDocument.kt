package ai.torrovo.scent.analysis.corpus

import ai.torrovo.pulsar.dom.nodes.node.ext.NullableMapField
import org.jsoup.nodes.Document
import org.jsoup.nodes.Node

/**
 * Attaches a visual document to a jsoup Document. Null means none is attached.
 */
@Deprecated("The document is too complex, use other approach")
var Document.visualDocument: VisualDocument? by NullableMapField()

@Deprecated("The document is too complex, use other approach")
val Document.hasVisualDocument: Boolean get() = visualDocument != null

/**
 * Marks a node as a visual component. isComponent depends only on this field being non-null.
 */
@Deprecated("The document is too complex, use other approach")
var Node.visualComponent: VisualComponent? by NullableMapField()

@Deprecated("The document is too complex, use other approach")
val Node.isComponent: Boolean get() = visualComponent != null
