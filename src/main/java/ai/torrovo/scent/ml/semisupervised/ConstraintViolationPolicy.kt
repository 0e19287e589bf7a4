/*
 * Lists the two ways a point that breaks constraints can be handled.
 */
package ai.torrovo.scent.ml.semisupervised

enum class ConstraintViolationPolicy {
    DECAY, ABANDON
}
