/* Stand-in for the host's API (webr.framework.url): URLs under the REST root of the current request. */
package webr.framework.url

import java.net.URLEncoder
import webr.framework.controller.BaseApplication

class UrlBuilder(private val url: String) {
    fun addPathElementsEncoded(vararg elements: String) = UrlBuilder(url + elements.joinToString("") { "/$it" })
    fun addPathElements(vararg elements: String?) = UrlBuilder(url + elements.joinToString("") { "/" + URLEncoder.encode(it.orEmpty(), "UTF-8").replace("+", "%20") })
    fun addQueryParameters(vararg parameters: Pair<String, String>) = UrlBuilder(url + parameters.joinToString("&", if (parameters.isEmpty()) "" else "?") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" })
    override fun toString() = url
}

object UrlUtil {
    @JvmStatic
    fun getRestPathUri(path: String) = UrlBuilder(BaseApplication.restRoot.trimEnd('/') + "/" + path)
}
