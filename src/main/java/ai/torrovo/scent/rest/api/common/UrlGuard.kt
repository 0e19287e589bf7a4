package ai.torrovo.scent.rest.api.common

import ai.torrovo.pulsar.common.urls.URLUtils

class UrlGuard(url: String?) {
    init {
        if (url.isNullOrBlank()) {
            throw IllegalRequestException("No url is given")
        }
        if (!URLUtils.isStandard(url)) {
            throw IllegalRequestException("Malformed url $url")
        }
    }
}
