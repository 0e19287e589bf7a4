/*
 * Holds only an empty deprecated class that points callers to autoMiner.
 */
package ai.torrovo.scent.extract

@Deprecated("Use AutoMiner instead", replaceWith = ReplaceWith("autoMiner"))
class WebExtractor {
}
