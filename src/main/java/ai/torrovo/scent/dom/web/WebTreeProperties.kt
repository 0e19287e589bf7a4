package ai.torrovo.scent.dom.web

/**
 * @param knownCategoryResource a classpath resource listing the known category nodes, one
 * [SlimWebNode] a line
 * */
class WebTreeProperties(val knownCategoryResource: String)
