/*
 * The remote help desk's stand-in. It takes PUT <any prefix>/agreements/{uuid} and
 * PUT <any prefix>/tickets/{uuid} with their sharing token, keeps the last body of each and answers
 * it on GET of the same path, and serves the files of a folder under /files/.
 * Settings (system properties): remote.port (8090), remote.files (the folder, default ".").
 */
package standin.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class RemoteHelpDesk(port: Int, private val files: File) {
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val bodies = ConcurrentHashMap<String, String>()
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "PUT" && Regex(".*/(agreements|tickets)/[^/]+").matches(path) ->
                if (exchange.requestHeaders.getFirst("X-Ticket-Sharing-Token").isNullOrEmpty()) {
                    answer(exchange, 403, "no sharing token")
                } else {
                    bodies[path] = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                    answer(exchange, 200, "")
                }
            exchange.requestMethod == "GET" && bodies.containsKey(path) -> answer(exchange, 200, bodies.getValue(path), "application/json")
            exchange.requestMethod == "GET" && path.startsWith("/files/") -> {
                val file = File(files, path.removePrefix("/files/"))
                if (file.isFile && file.canonicalPath.startsWith(files.canonicalPath)) answer(exchange, 200, file.readBytes(), "application/octet-stream")
                else answer(exchange, 404, "no such file")
            }
            else -> answer(exchange, 404, "not found")
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") = answer(exchange, status, body.toByteArray(), type)

    private fun answer(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    fun stop() = server.stop(0)
}

fun main() {
    val remote = RemoteHelpDesk(System.getProperty("remote.port", "8090").toInt(), File(System.getProperty("remote.files", ".")))
    println("Remote help desk stand-in on http://localhost:${remote.port} (sender_url e.g. http://localhost:${remote.port}/sharing)")
}
