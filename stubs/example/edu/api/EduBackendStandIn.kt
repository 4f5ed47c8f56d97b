// Stand-in for the education backend REST service (https://api.edu.example/v2/), which cannot be
// reached from here. It runs on this machine (loopback, a free port); point the app at it with
// System.setProperty(EduClient.EDU_API_URL_PROPERTY, standIn.baseUrl). State is kept in memory.
package example.edu.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

class EduBackendStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val accounts = ConcurrentHashMap.newKeySet<String>()
    private val dDays = ConcurrentHashMap<String, JsonObject>()
    private val targetTimes = ConcurrentHashMap<String, Int>()

    /** Base URL to hand to the app, ending in "/v2/" like the real one. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/v2/"

    fun start(): EduBackendStandIn {
        server.createContext("/v2/") { handle(it) }
        server.start()
        return this
    }

    /** Records an account for [email], as signing up with the real service does. */
    fun addAccount(email: String) {
        accounts.add(email.trim().lowercase())
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v2/")
        val method = exchange.requestMethod
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
        // Only the email lookup is open; every other call needs the account's bearer token.
        if (path != "user/exist" && token == null) {
            return reply(exchange, 401, """{"message":"Unauthorized"}""")
        }
        when {
            path == "user/exist" && method == "GET" -> {
                val email = query(exchange)["email"].orEmpty().trim().lowercase()
                reply(exchange, 200, gson.toJson(mapOf("isExist" to accounts.contains(email), "message" to null)))
            }
            path == "user/account" && method == "DELETE" -> {
                dDays.remove(token)
                targetTimes.remove(token)
                reply(exchange, 200, """{"message":"deleted"}""")
            }
            path == "dday" && method == "GET" ->
                reply(exchange, 200, gson.toJson(dDays[token] ?: JsonObject().apply { addProperty("showMessage", false) }))
            path == "dday" && method == "POST" -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                dDays[token!!] = body
                reply(exchange, 200, gson.toJson(body))
            }
            path == "studying/target" && (method == "POST" || method == "PUT") -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                targetTimes[token!!] = body.get("timeLength")?.asInt ?: 0
                reply(exchange, 200, """{"result":"OK"}""")
            }
            (path == "digitalcontents/categories" || path == "templates/categories") && method == "GET" ->
                reply(exchange, 200, """{"categories":[]}""")
            else -> reply(exchange, 404, """{"message":"Not Found"}""")
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
