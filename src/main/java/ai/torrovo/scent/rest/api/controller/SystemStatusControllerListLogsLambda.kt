/*
 * Renders a log name as an li linking to uri/logs/tail/200/ followed by that name.
 */
package ai.torrovo.scent.rest.api.controller

class SystemStatusControllerListLogsLambda(private val uri: String) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence {
        return "<li><a href='$uri/logs/tail/200/$it'>$it</a></li>"
    }
}
