/*
 * Deprecated class that keeps the immutable configuration passed to its constructor.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig

@Deprecated("Use ML and X-SQL system instead")
class DiagnostorFactory(private val conf: ImmutableConfig) {

}
