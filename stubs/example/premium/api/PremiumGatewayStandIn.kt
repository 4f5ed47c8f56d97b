// Stand-in for the premium content gateway (https://api-gateway.notesapp.example/: POST authorize),
// which cannot be reached from here. It runs on this machine (loopback, a free port); point the
// app at it with System.setProperty("notes.gateway.url", standIn.baseUrl). It hands out an access
// token for the purchases a request names (product id to purchase token), kept in memory; a
// request naming no purchase is refused.
package example.premium.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class PremiumGatewayStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val tokens = ConcurrentHashMap<String, Set<String>>()

    /** Base URL to hand to the app, the server's root like the real one. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): PremiumGatewayStandIn {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    /** The product ids an access token was issued for, or null for a token this gateway never gave. */
    fun productsOf(accessToken: String): Set<String>? = tokens[accessToken]

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/authorize" || exchange.requestMethod != "POST") {
            return reply(exchange, 404, """{"message":"Not Found"}""")
        }
        val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
        val purchased = body?.getAsJsonObject("purchased")
        if (body?.get("platform")?.asString != "Android" || purchased == null || purchased.size() == 0) {
            return reply(exchange, 403, """{"message":"No purchase to authorize"}""")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = purchased.keySet().map { it.lowercase() }.toSet()
        reply(exchange, 200, gson.toJson(mapOf("access_token" to token, "expires_in" to 3600, "token_type" to "Bearer")))
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
