package ai.torrovo.pulsar.common.urls

import ai.torrovo.pulsar.common.Priority13

/**
 * A link found on a page, or given as a seed: the url, its anchor [text] and its [order] on the
 * page. [href] keeps the url as it was before normalization.
 */
open class Hyperlink(
    url: String,
    var text: String = "",
    var order: Int = 0,
    referrer: String? = null,
    args: String? = null,
    var href: String? = null,
    priority: Int = Priority13.NORMAL.value,
) : AbstractUrl(url, args, referrer, priority)
