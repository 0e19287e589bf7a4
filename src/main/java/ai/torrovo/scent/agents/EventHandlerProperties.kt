/*
 * Holds mutable configuration: interaction settings plus one optional string per named event hook,
 * all kept together in one data class.
 */
package ai.torrovo.scent.agents

import ai.torrovo.pulsar.browser.common.InteractSettings

/**
 * Every property has a default, so a no-argument instance carries InteractSettings.DEFAULT and
 * leaves every hook string null.
 */
data class EventHandlerProperties(
        var interactSettings: InteractSettings = InteractSettings.DEFAULT,
        var jsOnFetched: String? = null,
        var jsOnNavigated: String? = null,
        var jsOnWillInteract: String? = null,
        var jsOnDidInteract: String? = null,
        var jsOnWillCheckDocumentState: String? = null,
        var jsOnDocumentActuallyReady: String? = null,
        var jsOnWillScroll: String? = null,
        var jsOnDidScroll: String? = null,
        var jsDocumentSteady: String? = null,
        var jsOnWillComputeFeature: String? = null,
        var jsOnFeatureComputed: String? = null,
        var jsOnWillStopTab: String? = null,
        var jsOnTabStopped: String? = null
)
