/*
 * Four directions: horizontal or vertical, alone or taken first.
 */
package ai.torrovo.scent.dom.nodes

enum class PathDirection {
    HORIZONTAL, HORIZONTAL_FIRST, VERTICAL, VERTICAL_FIRST
}
