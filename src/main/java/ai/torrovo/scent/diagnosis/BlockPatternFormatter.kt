/*
 * Deprecated diagnosis formatter bound to a featured document and configuration, which plugs into
 * the shared formatter through its own process override.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument

@Deprecated("Use ML and X-SQL system instead")
class BlockPatternFormatter(
        private val doc: FeaturedDocument,
        conf: ImmutableConfig
) : DiagnosisFormatter(conf) {

    override fun process() {
        TODO()
    }
}
