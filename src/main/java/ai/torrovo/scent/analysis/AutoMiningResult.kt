/*
 * Holds an auto mining outcome; size and emptiness are counted from the document URL set, not from
 * the page table group.
 */
package ai.torrovo.scent.analysis

import ai.torrovo.scent.dom.HNormUrl
import ai.torrovo.scent.entities.PageTableGroup

class AutoMiningResult(
    val portalUrl: HNormUrl = HNormUrl.NIL,
    val documentUrls: Set<String> = setOf(),
    val pageTableGroup: PageTableGroup = PageTableGroup.EMPTY
) {

    val size: Int get() = documentUrls.size

    val isEmpty: Boolean get() = documentUrls.isEmpty()

    val isNotEmpty: Boolean get() = !isEmpty
}
