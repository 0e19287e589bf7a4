package ai.torrovo.pulsar.dom.nodes.node.ext

import org.jsoup.nodes.Node

/*
 * The caption of a node: the words of the constant texts under it (e.g. the field names of a
 * record), kept in the node's variables.
 * */

private const val CAPTION = "caption"

@Suppress("UNCHECKED_CAST")
private val Node.captionWords: MutableList<String>
    get() = extension.variables.getOrPut(CAPTION) { mutableListOf<String>() } as MutableList<String>

fun Node.addCaptionWord(word: String) {
    captionWords.add(word)
}

/** The caption words separated by spaces, empty if none */
val Node.caption: String get() = (extension.variables[CAPTION] as? List<*>)?.joinToString(" ") ?: ""

val Node.hasCaption: Boolean get() = (extension.variables[CAPTION] as? List<*>)?.isNotEmpty() == true
