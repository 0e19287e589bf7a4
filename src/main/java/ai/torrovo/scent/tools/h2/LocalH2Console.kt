package ai.torrovo.scent.tools.h2

import ai.torrovo.pulsar.ql.common.H2Config
import org.h2.tools.Shell
import java.util.LinkedList

/**
 * Usage: java -cp "$CLASSPATH" ai.torrovo.scent.tools.h2.H2Shell -user sa -password sa
 *
 * The same as org.h2.tools.Shell -url jdbc:h2:tcp://localhost/~/.pulsar/data/jpa/h2.1.4.196/scent -user sa -password sa
 *
 * */
class LocalH2Console : Shell() {
    /**
     * Prepend the connection options (url, user, password, driver) to the remaining
     * arguments and run the h2 shell.
     *
     * @param args the arguments
     */
    override fun runTool(vararg args: String) {
        H2Config.config()
        // The master's H2 TCP server on this machine, unless the setting scent.h2.url names another
        var url = System.getProperty("scent.h2.url", "jdbc:h2:tcp://127.0.0.1/~/.pulsar/data/jpa/h2.1.4.196/scent")
        var user = "sa"
        var password = "sa"
        var driver = "org.h2.Driver"
        val list = LinkedList<String>()
        var i = 0
        while (i < args.size) {
            val arg = args[i]
            when (arg) {
                "-driver" -> driver = args[++i]
                "-url" -> url = args[++i]
                "-user" -> user = args[++i]
                "-password" -> password = args[++i]
                else -> list.add(arg)
            }
            // Also steps past the option value consumed by ++i inside the when.
            ++i
        }
        // Defaults go first, so the shell always gets url, user, password and driver; any
        // overriding options were already taken out of the list.
        list.addAll(0, listOf("-url", url, "-user", user, "-password", password, "-driver", driver))

        super.runTool(*list.toTypedArray())
    }
}
