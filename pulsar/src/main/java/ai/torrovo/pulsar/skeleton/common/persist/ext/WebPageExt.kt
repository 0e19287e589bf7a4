package ai.torrovo.pulsar.skeleton.common.persist.ext

import ai.torrovo.pulsar.persist.WebPage
import ai.torrovo.pulsar.skeleton.common.options.LoadOptions

/**
 * The options of the load that this page came from; set by the loader, parsed from the stored args otherwise.
 */
var WebPage.options: LoadOptions
    get() = variables["options"] as? LoadOptions ?: LoadOptions.parse(args, conf).also { variables["options"] = it }
    set(value) {
        variables["options"] = value
    }

/** the label of the load task */
val WebPage.label: String get() = options.label
