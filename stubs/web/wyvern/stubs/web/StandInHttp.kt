/*
 * Small helpers shared by the plain web stand-ins in this folder (content, API, valet). They are
 * loopback test stand-ins built on the JDK's com.sun.net.httpserver, not the real services.
 */
package wyvern.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

/** Starts an HttpServer on 127.0.0.1:port (0 picks a free port) that hands every request to handle. */
fun startLoopbackServer(port: Int, handle: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.createContext("/") { exchange ->
        try {
            handle(exchange)
        } catch (t: Throwable) {
            t.printStackTrace()
            reply(exchange, 500, "text/plain", (t.toString()).toByteArray())
        } finally {
            exchange.close()
        }
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-http").apply { isDaemon = true } }
    server.start()
    return server
}

fun reply(exchange: HttpExchange, status: Int, contentType: String, body: ByteArray) {
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
}

fun replyJson(exchange: HttpExchange, json: Any, status: Int = 200) =
    reply(exchange, status, "application/json", json.toString().toByteArray(StandardCharsets.UTF_8))

/** The query string as a map; a key given twice keeps its last value. */
fun queryParams(exchange: HttpExchange): Map<String, String> {
    val raw = exchange.requestURI.rawQuery ?: return emptyMap()
    return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
        val i = pair.indexOf('=')
        val key = if (i < 0) pair else pair.substring(0, i)
        val value = if (i < 0) "" else pair.substring(i + 1)
        URLDecoder.decode(key, StandardCharsets.UTF_8) to URLDecoder.decode(value, StandardCharsets.UTF_8)
    }
}

fun requestBody(exchange: HttpExchange): String =
    exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)
