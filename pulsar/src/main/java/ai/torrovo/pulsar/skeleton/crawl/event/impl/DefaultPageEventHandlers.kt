package ai.torrovo.pulsar.skeleton.crawl.event.impl

import ai.torrovo.pulsar.skeleton.crawl.PageEventHandlers

/** Page event handlers with no handler added yet */
open class DefaultPageEventHandlers : PageEventHandlers()
