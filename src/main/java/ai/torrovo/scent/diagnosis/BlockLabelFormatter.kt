/*
 * Deprecated diagnosis formatter tied to a featured document; it rejects a null document at
 * construction and reads its block labels from the scent.classifier.block.labels configuration
 * key.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import org.apache.commons.lang3.Validate

@Deprecated("Use ML and X-SQL system instead")
class BlockLabelFormatter(
        private val doc: FeaturedDocument,
        conf: ImmutableConfig
) : DiagnosisFormatter(conf) {

    init {
        Validate.notNull(doc)
    }

    protected val labels = conf.getStrings("scent.classifier.block.labels")

    override fun process() {
    }
}
