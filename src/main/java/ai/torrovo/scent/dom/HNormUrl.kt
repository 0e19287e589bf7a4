package ai.torrovo.scent.dom

import ai.torrovo.pulsar.common.config.VolatileConfig
import ai.torrovo.pulsar.common.urls.URLUtils
import ai.torrovo.pulsar.skeleton.common.urls.NormURL

/**
 * A normalized url with harvest options.
 */
class HNormUrl(
    spec: String,
    val hOptions: HarvestOptions,
    href: String? = null
) : NormURL(spec, hOptions, href) {

    override val options: HarvestOptions get() = hOptions

    companion object {
        val NIL = HNormUrl(NIL_SPEC, HarvestOptions.UNSAFE)

        /** read an url followed by its harvest arguments, e.g. `https://a.b/c -expires 1d -projectId p1` */
        fun parse(configuredUrl: String, conf: VolatileConfig): HNormUrl {
            val (url, args) = URLUtils.splitUrlArgs(configuredUrl)
            return HNormUrl(url, HarvestOptions.parse(args, conf))
        }
    }
}
