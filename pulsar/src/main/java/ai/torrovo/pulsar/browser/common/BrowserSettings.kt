package ai.torrovo.pulsar.browser.common

import java.awt.Dimension

/**
 * Process-wide browser settings.
 */
object BrowserSettings {
    /** the size of the browser window; page layouts are measured in it */
    val SCREEN_VIEWPORT = Dimension(1920, 1080)

    /** renames the identifiers of the scripts injected into pages, so a page cannot find them by name */
    @JvmStatic
    var SCRIPT_CONFUSER: ScriptConfuser = ScriptConfuser.IDENTITY
}
