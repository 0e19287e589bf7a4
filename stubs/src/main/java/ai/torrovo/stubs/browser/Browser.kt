// Stand-in for a Chrome browser (a renderer, not rebuilt here). A browser is one HTTP client (java.net.http) with its
// own cookies; a tab fetches a page over HTTP and hands back its HTML unchanged. Nothing is rendered and no script
// runs, so a page's layout is whatever `vi` attributes the page carries. The script that a real browser would run in
// every page first is kept as given. Given a proxy selector, the browser fetches through the proxy it selects.
package ai.torrovo.stubs.browser

import kotlinx.coroutines.future.await
import java.net.CookieManager
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.Charset
import java.time.Duration

class Browser(val id: String, val initScript: String, val timeout: Duration, proxySelector: ProxySelector? = null) {
    private val client = HttpClient.newBuilder()
        .cookieHandler(CookieManager())
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(timeout)
        .apply { proxySelector?.let { proxy(it) } }
        .build()

    fun newTab() = Tab()

    inner class Tab {
        var url = ""
            private set
        var status = 0
            private set
        var contentType = ""
            private set
        var html: String? = null
            private set

        suspend fun navigate(url: String) {
            val request = HttpRequest.newBuilder(URI(url)).timeout(timeout)
                .header("User-Agent", USER_AGENT).header("Accept", "text/html,*/*").GET().build()
            val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).await()
            this.url = response.uri().toString()
            status = response.statusCode()
            contentType = response.headers().firstValue("Content-Type").orElse("text/html")
            html = String(response.body(), charsetOf(contentType))
        }

        /** A real browser acts on the page as [prompt] tells; here no script runs, so the page stays as fetched. */
        suspend fun instruct(prompt: String) {}

        /** A real browser evaluates [expression] in the page; here no script runs, so it has no value. */
        fun evaluate(expression: String): Any? = null

        private fun charsetOf(contentType: String): Charset {
            val name = Regex("charset=([\\w-]+)", RegexOption.IGNORE_CASE).find(contentType)?.groupValues?.get(1)
            return name?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
        }
    }

    companion object {
        const val USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36"
    }
}
