/*
 * Concrete transformer keeping the base defaults: fit is a no-op and transform returns its input
 * unchanged.
 */
package ai.torrovo.scent.ml

class IdenticalTransformer(verbose: Boolean = false) : FeatureTransformer(verbose = verbose)
