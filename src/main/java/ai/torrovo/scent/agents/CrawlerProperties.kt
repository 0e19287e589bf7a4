/*
 * Holds a crawler's settings in mutable fields: identity, auth token, seed path, general and
 * per-layer load arguments, layer XSQL paths, schedule strings, preference flags and interaction
 * settings.
 */
package ai.torrovo.scent.agents

import ai.torrovo.pulsar.browser.common.InteractSettings

/**
 * Every string defaults to empty and both preference flags default to false.
 */
data class CrawlerProperties(
    var name: String = "",
    var manifest: String = "",
    var description: String = "",
    var authToken: String = "",

    var seedPath: String = "",
    var loadArgs: String = "",
    var layer0LoadArgs: String = "",
    var layer1LoadArgs: String = "",
    var layer1XSQLPath: String = "",
    var layer2XSQLPath: String = "",

    var fixedDelay: String = "",
    var cron: String = "",
    var deadline: String = "",

    var forcePreference: Boolean = false,
    var ignorePreference: Boolean = false,

    var interactSettings: InteractSettings = InteractSettings.DEFAULT
)
