package ai.torrovo.scent.crawl.serialize.config.v1

/** The HTTP endpoint that extracted records are posted to; a sink without a token posts nothing. */
data class ApiSink(var url: String = "", var authToken: String = "")
