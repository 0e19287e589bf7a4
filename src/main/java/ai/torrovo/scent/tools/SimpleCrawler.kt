package ai.torrovo.scent.tools

import ai.torrovo.scent.context.ScentContexts
import ai.torrovo.scent.skeleton.ScentSession

/**
 * A crawler for the command-line tools: a scent session of the active scent context.
 * */
class SimpleCrawler {
    val session: ScentSession = ScentContexts.createSession()
}
