/*
 * Clears page content in the store using a session from a new context.
 */
package ai.torrovo.scent.tools.mongo

import ai.torrovo.scent.ScentSession
import ai.torrovo.scent.context.withContext

fun main(args: Array<String>) {
    withContext { cx ->
        DbScanner(cx.createSession() as ScentSession).deletePageContent2()
    }
}
