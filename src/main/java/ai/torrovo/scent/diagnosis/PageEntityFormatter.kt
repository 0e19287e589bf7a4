/*
 * Diagnosis formatter for one page entity of a featured document, with a report path that can be
 * passed in alongside the configuration.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.pulsar.dom.FeaturedDocument
import ai.torrovo.pulsar.dom.model.PageEntity

class PageEntityFormatter(
        val doc: FeaturedDocument,
        val pageEntity: PageEntity,
        val reportPath: String = "",
        conf: ImmutableConfig
) : DiagnosisFormatter(conf) {

    override fun process() {
        TODO("not implemented")
    }
}
