// Stand-in for the cloud-sync push-token service (POST and DELETE "token"), whose address is not
// in the app's source and which cannot be reached from here. It runs on this machine (loopback, a
// free port); point the app at it with System.setProperty(CloudStorage.URL_PROPERTY,
// standIn.baseUrl). The tokens registered for each sync account are kept in memory.
package example.pushtoken.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class PushTokenStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    /** Account hash to the push tokens of its devices. */
    private val tokens = ConcurrentHashMap<String, MutableSet<String>>()

    /** Base URL to hand to the app, ending in "/". */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    /** The push tokens registered now for [account] (its hash, as the app sends it). */
    fun tokens(account: String): Set<String> = tokens[account].orEmpty()

    fun start(): PushTokenStandIn {
        server.createContext("/token") { handle(it) }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    /** POST registers {account, token}; DELETE drops every token of {account}. */
    private fun handle(exchange: HttpExchange) {
        val body = runCatching { gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java) }.getOrNull()
        val account = body?.get("account")?.asString
        if (account.isNullOrEmpty()) return reply(exchange, 400, """{"error":"account missing"}""")
        when (exchange.requestMethod) {
            "POST" -> {
                val token = body.get("token")?.asString
                if (token.isNullOrEmpty()) return reply(exchange, 400, """{"error":"token missing"}""")
                tokens.getOrPut(account) { CopyOnWriteArraySet() }.add(token)
                reply(exchange, 200, gson.toJson(mapOf("account" to account, "tokens" to tokens(account).size)))
            }
            "DELETE" -> {
                val removed = tokens.remove(account)?.size ?: 0
                reply(exchange, 200, gson.toJson(mapOf("account" to account, "removed" to removed)))
            }
            else -> reply(exchange, 405, """{"error":"method not allowed"}""")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
