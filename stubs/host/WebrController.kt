/* Stand-in for the host's API (webr.framework.controller): the request being served. */
package webr.framework.controller

class Request(val method: String, val requestURI: String) {
    private val attributes = HashMap<String, Any?>()
    fun setAttribute(name: String, value: Any?) { attributes[name] = value }
    fun getAttribute(name: String) = attributes[name]
}

object BaseApplication {
    private val current = ThreadLocal<Request?>()

    /** The REST root URL (a setting of the host). */
    var restRoot = "http://localhost:8080/rest"

    fun setRequest(request: Request?) = current.set(request)

    @JvmStatic
    fun getRequest(): Request = current.get() ?: throw IllegalStateException("no request")
}
