/*
 * Holds a resident task together with a set of hyperlinks.
 */
package ai.torrovo.scent.crawl

import ai.torrovo.pulsar.common.urls.Hyperlink

class CollectedResidentTask(
    val task: ResidentTask,
    val hyperlinks: Set<Hyperlink>
)
