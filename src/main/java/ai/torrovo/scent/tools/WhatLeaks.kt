/*
 * Loads the leak-check page through a scent session, scrapes one value per labelled row into
 * privacyItems, and serves lookups, text and Params views over that list. check must run first, as
 * get, toParams, format and the flags only read that list. checkOrExit runs check, then ends the
 * process on a WebRTC value or logs a summary.
 */
package ai.torrovo.scent.tools

import ai.torrovo.pulsar.common.config.Params
import ai.torrovo.scent.BasicScentSession
import ai.torrovo.scent.context.ScentContexts
import org.slf4j.LoggerFactory
import kotlin.system.exitProcess

class WhatLeaks: AutoCloseable {
    private val session: BasicScentSession = ScentContexts.createSession()
    private val log = LoggerFactory.getLogger(WhatLeaks::class.java)
    private val url = "https://whatleaks.com/"
    /**
     * Group names map to the row labels searched in the page; this order sets the order of
     * privacyItems.
     */
    val propertyGroups = mapOf(
        "General" to arrayOf("IP", "City", "State", "ZIP", "Http headers", "Javascript", "DNS", "WebRTC", "Flash", "Result"),
        "Proxy" to arrayOf("Proxy headers", "Hostname", "TOR", "Ping", "Useragent", "Time check"),
        "OPEN PORTS" to arrayOf("Http proxy", "Web proxy", "VPN", "SSH", "RDP", "VNC", "TeamViewer", "AnyplaceControl"),
        "PASSIVE OS FINGERPRINT" to arrayOf("OS", "MTU", "Connection type", "Language"),
        "LANGUAGE" to arrayOf("HTTP headers", "Javascript", "Flash"),
        "FAKE NAVIGATOR PROPERTIES" to arrayOf("Language", "Resolution", "OS", "Browser"),
        "LATEST 10 VISITS" to arrayOf("Cookie", "localStorage")
    )

    /**
     * Each check call appends a full set, so after a second call the earlier entries still come
     * first and get returns those.
     */
    val privacyItems = mutableListOf<PrivacyItem>()

    /**
     * True when any WebRTC entry has text; an "N/A" cell is stored empty, so it counts as not
     * leaked.
     */
    val isRTCLeaked get() = privacyItems.any { it.name == "WebRTC" && it.value.isNotEmpty() }
    val isInBlackList get() = get("BLACKLISTS", "Result") != "CLEAN"
    val webRTC get() = privacyItems.firstOrNull { it.name == "WebRTC" }

    fun checkOrExit() {
        this.check()

        if (isRTCLeaked) {
            // exitProcess(0) ends the JVM with a success status after logging, so the summary
            // below never runs.
            log.info("Web RTC is on (leaked) | $webRTC").also { exitProcess(0) }
        }

        Params("WebRTC", get("General", "WebRTC"), "Ping", get("Proxy", "Ping"))
            .merge(toParams("General", "OPEN PORTS", "BLACKLISTS"))
            .withLogger(log)
            .info()
    }

    fun check(): List<PrivacyItem> {
        val page = session.load(url, "-i 1s")
        val doc = session.parse(page)
        doc.absoluteLinks()
        session.export(doc).also { log.info("Export to: {}", it.toUri()) }

        propertyGroups.forEach { (group, items) ->
            items.forEach { name ->
                // values shown as "N/A" are recorded as empty
                val value = doc.selectFirstOrNull("td div:contains($name) + div")?.text()
                    ?.takeIf { !it.contains("N/A") }
                // A label such as "Language" appears in two groups, yet both take the first
                // matching cell in the page, so they share one value.
                privacyItems.add(PrivacyItem(group, name, value ?: ""))
            }
        }

        return privacyItems
    }

    operator fun get(group: String, name: String): String? {
        return privacyItems.filter { it.group == group }
            .firstOrNull { it.name == name }
            ?.value
    }

    fun toParams(): Params {
        return Params().also { params ->
            propertyGroups.keys.forEach { group ->
                privacyItems.filter { it.group == group }
                    .forEach { params.put(it.name, it.value) }
            }
        }
    }

    /**
     * Only groups found in both propertyGroups and groups are copied, in propertyGroups order;
     * other names add nothing.
     */
    fun toParams(vararg groups: String): Params {
        return Params().also { params ->
            propertyGroups.keys.forEach { group ->
                if (group in groups) {
                    privacyItems.filter { it.group == group }
                        .forEach { params.put(it.name, it.value) }
                }
            }
        }
    }

    fun format(group: String): String {
        return privacyItems.filter { it.group == group }.joinToString("\n") { "${it.name}: ${it.value}" }
    }

    override fun close() {
        session.close()
    }
}
