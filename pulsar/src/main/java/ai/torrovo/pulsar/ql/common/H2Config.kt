package ai.torrovo.pulsar.ql.common

import org.h2.engine.SysProperties

/**
 * H2 settings for X-SQL, on the server and in clients.
 */
object H2Config {
    /**
     * Java object values (the DOM values of X-SQL) are shown through their own string form instead of
     * as serialized bytes.
     */
    @JvmStatic
    fun config() {
        System.setProperty("h2.serializeJavaObject", "false")
        SysProperties.serializeJavaObject = false
    }
}
