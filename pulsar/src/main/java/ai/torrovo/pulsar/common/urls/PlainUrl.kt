package ai.torrovo.pulsar.common.urls

/**
 * A url with nothing else attached.
 */
open class PlainUrl(url: String, args: String? = null) : AbstractUrl(url, args)
