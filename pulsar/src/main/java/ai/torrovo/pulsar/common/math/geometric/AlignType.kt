package ai.torrovo.pulsar.common.math.geometric

/**
 * How two rectangles line up with each other.
 * */
enum class AlignType {
    NONE, LEFT, RIGHT, TOP, BOTTOM, CENTER_X, CENTER_Y
}
