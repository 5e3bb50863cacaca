// Replacement for the MyTV API server and its 24/7 stream server, which can't be had here: a small
// HTTP server on loopback that answers from a data folder (sample data: stubs/data).
//   /mytv/api.php?action=get_all  categories.json and channels.json, joined as one catalogue
//   /mytv/version.json, /mytv/247/<id>.json  those files
// Anything the folder lacks is 404. Point the app at it with -Dmytv.api and -Dmytv.streams set to
// its base address.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ReplacementServer(private val dataDir: File) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address that mytv.api and mytv.streams take. */
    val baseUrl get() = "http://127.0.0.1:${http.address.port}/mytv"

    init {
        http.createContext("/mytv/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { http.start() }

    fun stop() = http.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/mytv/")
        val body = when {
            path == "api.php" && exchange.requestURI.query == "action=get_all" -> catalogue()
            path == "version.json" || Regex("247/[\\w-]+\\.json").matches(path) -> read(path)
            else -> null
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun catalogue(): String? {
        val categories = read("categories.json") ?: return null
        val channels = read("channels.json") ?: return null
        return """{"categories":$categories,"channels":$channels}"""
    }

    private fun read(name: String): String? = File(dataDir, name).takeIf { it.isFile }?.readText()
}
