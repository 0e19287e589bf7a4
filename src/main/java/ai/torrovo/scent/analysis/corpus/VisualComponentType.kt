/*
 * Tags which search or source produced a visual component.
 */
package ai.torrovo.scent.analysis.corpus

enum class VisualComponentType {
    COLLINEAR, ROW, DUAL, SUPPLEMENT, LAYOUT, USER, NAIVE
}
