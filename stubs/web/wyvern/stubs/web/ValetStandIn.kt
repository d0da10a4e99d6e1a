/*
 * A plain stand-in for the valet (the client's ServerConnector.VALET_URL), on loopback and in
 * memory; it is not the real service. GET /connect?name= picks a game server from the configured
 * list, each given as "host port" (the form the client's Connect parses). A new name gets the
 * least used server as "best-ip" and is remembered there; a name seen before gets its remembered
 * server as "current-ip" and, when another server is configured, that one as "best-ip". While
 * maintenance is on (POST /stand-in/maintenance with body "on" or "off", or the property), every
 * /connect answers 503.
 */
package wyvern.stubs.web

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject

class ValetStandIn(port: Int, private val gameServers: List<String>) {

    @Volatile
    var maintenance = false

    init {
        require(gameServers.isNotEmpty()) { "the valet needs at least one game server" }
    }

    private val placed = HashMap<String, String>()   // lower-case name to the server it was given
    private val server: HttpServer = startLoopbackServer(port, ::handle)
    val port: Int get() = server.address.port

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /connect" -> {
                if (maintenance) return replyJson(exchange, JSONObject().put("error", "Down for maintenance"), 503)
                replyJson(exchange, connect(queryParams(exchange)["name"]))
            }
            "POST /stand-in/maintenance" -> {
                maintenance = requestBody(exchange).trim() == "on"
                replyJson(exchange, JSONObject().put("maintenance", maintenance))
            }
            else -> reply(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    @Synchronized
    fun connect(name: String?): JSONObject {
        if (name.isNullOrBlank()) return JSONObject().put("error", "No player name given")
        val key = name.lowercase()
        val current = placed[key]
        val reply = JSONObject()
        if (current == null) {
            val best = gameServers.minByOrNull { s -> placed.values.count { it == s } }!!
            placed[key] = best
            reply.put("best-ip", best)
        } else {
            reply.put("current-ip", current)
            val other = gameServers.filter { it != current }.minByOrNull { s -> placed.values.count { it == s } }
            if (other != null) reply.put("best-ip", other)
        }
        return reply
    }
}
