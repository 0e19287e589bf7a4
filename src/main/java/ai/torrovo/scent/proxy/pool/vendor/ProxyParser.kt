/*
 * Base for turning proxy vendor text into ProxyEntry lists: subclasses parse text, and the path
 * variant reads the whole file and passes it to that.
 */
package ai.torrovo.scent.proxy.pool.vendor

import ai.torrovo.pulsar.common.proxy.ProxyEntry

import java.nio.file.Files
import java.nio.file.Path

import org.slf4j.LoggerFactory

abstract class ProxyParser {
    val logger = LoggerFactory.getLogger(ProxyParser::class.java)
    
    abstract fun parse(text: String, format: String): List<ProxyEntry>

    /**
     * Files.readString decodes the file as UTF-8 and throws on I/O failure.
     */
    open fun parse(path: Path, format: String): List<ProxyEntry> {
        return Files.readString(path).let {
            parse(it, format)
        }
    }
    
    companion object {
        /**
         * Matches a dotted IPv4 address whose four octets are each 0 to 255, using only
         * non-capturing groups.
         */
        const val IPADDRESS_PATTERN = """(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)"""
    }
}
