/*
 * Deprecated diagnosis formatter over a set of document fragments. It overrides asTable directly
 * and keeps its own empty HTML shell document created with jsoup.
 */
package ai.torrovo.scent.diagnosis

import ai.torrovo.pulsar.common.config.ImmutableConfig
import ai.torrovo.scent.dom.nodes.DocumentFragments
import org.jsoup.nodes.Document

@Deprecated("Use ML and X-SQL system instead")
class FragmentFormatter(
        private val fragments: DocumentFragments,
        conf: ImmutableConfig
) : DiagnosisFormatter(conf) {

    private val doc: Document = Document.createShell("http://internal.example/empty")

    override fun asTable(): String {
        TODO()
    }
}
