/*
 * Reads and edits the ML labels of web pages through a ScentSession, where each label is keyed by
 * a vi string. Both annotate and annotateAll send each label map through annotateOne, which edits
 * and persists one page, and then flush the session once. annotate then reloads the page and
 * returns its stored labels. A single mutable AnnotateStatus is passed to every annotateOne call,
 * so the counts for a whole batch add up in one object.
 */
package ai.torrovo.scent.rest.api.service

import ai.torrovo.pulsar.common.getLogger
import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.scent.common.addMLLabel
import ai.torrovo.scent.common.mlLabels
import ai.torrovo.scent.common.removeMLLabel
import ai.torrovo.scent.rest.api.serialize.DOMAnnotation
import ai.torrovo.scent.skeleton.ScentSession
import org.springframework.stereotype.Service

@Service
class AnnotationService(private val session: ScentSession) {

    private val logger = getLogger(this)

    data class AnnotateResult(
            var url: Int = 0,
            var annotations: Map<String, String>,
            var status: AnnotateStatus
    )

    data class AnnotateStatus(
            var submitted: Int = 0,
            var valid: Int = 0,
            var removed: Int = 0, // number of labels removed
            var added: Int = 0, // number of labels added
            var affectedAnnots: Int = 0, // number of annotate operations that changed any label
            var affectedPages: Int = 0 // number of page affected
    )

    operator fun get(url: String): Map<String, String> {
        val page = session.load(url)
        return page.mlLabels ?: mapOf()
    }

    /**
     * Checkout a page and annotate the page
     * Return all annotations
     */
    fun annotate(url: String, annotations: Map<String, String>): Map<String, String> {
        val status = AnnotateStatus()
        // annotateOne returns null for internal pages, so in that case this returns an empty map
        // without flushing.
        val page = annotateOne(url, annotations, status) ?: return mapOf()

        // The flush comes before the reload below, and the returned map is read from the reloaded
        // page rather than copied from the submitted annotations.
        session.flush()

        session.getOrNull(page.url)?.also { loadedPage ->
            loadedPage.mlLabels?.also { result ->
                logger.info("{}. Annotated: {} accepted: {} | {}",
                        page.id, result, annotations, page.url)
                return result
            }
        }

        return mapOf()
    }

    fun annotateAll(annotations: List<DOMAnnotation>): AnnotateStatus {
        val changedUrls = mutableSetOf<String>()
        val status = AnnotateStatus()
        annotations.forEach { annot ->
            status.submitted++

            val url = annot.url
            if (url != null) {
                status.valid++

                val oldAnnots = status.affectedAnnots
                // Each DOMAnnotation becomes a map with one entry, and a null label becomes "",
                // which annotateOne treats as a removal.
                val statusOne = mapOf<String, String>(annot.vi to (annot.label ?: ""))
                annotateOne(url, statusOne, status)
                // affectedAnnots only rises when this annotation added or removed a label, so
                // comparing it with the snapshot shows whether this url changed. The set counts
                // each url once: three changing annotations on the same url add one affected page.
                if (status.affectedAnnots > oldAnnots) {
                    changedUrls.add(url)
                }
            }
        }

        status.affectedPages += changedUrls.size

        // There is one flush for the whole batch, after every page has been persisted.
        session.flush()

        logger.info("{}", status)

        return status
    }

    private fun annotateOne(url: String, annotations: Map<String, String>, result: AnnotateStatus): WebPage? {
        val page = session.get(url)

        if (page.isNotInternal) {
            var removes = 0
            var adds = 0

            // A blank label, or one that starts with "delete_" or ends with "_delete", removes the
            // entry. A removal is counted only when removeMLLabel returns non-null. Any other
            // label is added and always counted, even when that value is already present.
            annotations.entries.forEach { (vi, textLabel) ->
                if (textLabel.isBlank()) {
                    // A blank value means we want to delete it, if there is any.
                    page.removeMLLabel(vi)?.also { removes++ }
                } else if (textLabel.startsWith("delete_") || textLabel.endsWith("_delete")) {
                    page.removeMLLabel(vi)?.also { removes++ }
                } else {
                    page.addMLLabel(vi, textLabel)
                    adds++
                }
            }

            result.removed += removes
            result.added += adds

            if (removes + adds > 0) {
                result.affectedAnnots++
            }

            // The page is persisted even when no label changed.
            session.persist(page)

            return page
        }

        return null
    }
}
