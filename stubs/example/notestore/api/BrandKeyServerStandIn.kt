// Stand-in for the partner store service (https://api.notestore.example/v2/: GET store/info/{brand}),
// which cannot be reached from here. It runs on this machine (loopback, a free port); point the
// app at it with System.setProperty("notestore.api.url", standIn.baseUrl). Brands and their
// copyright keys are kept in memory (addBrand); a brand's key is given only for an access token of
// [gateway] issued for a product of that brand (a product id "kind.brand.name").
package example.notestore.api

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import example.premium.api.PremiumGatewayStandIn
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class BrandKeyServerStandIn(private val gateway: PremiumGatewayStandIn) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val copyrightKeys = ConcurrentHashMap<String, String>()

    /** Base URL to hand to the app, ending in "/v2/" like the real one. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/v2/"

    fun start(): BrandKeyServerStandIn {
        server.createContext("/v2/") { handle(it) }
        server.start()
        return this
    }

    /** Records a partner brand and the copyright key its contents are protected with. */
    fun addBrand(brandKey: String, copyrightKey: String) {
        copyrightKeys[brandKey.lowercase()] = copyrightKey
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v2/")
        if (!path.startsWith("store/info/") || exchange.requestMethod != "GET") {
            return reply(exchange, 404, """{"message":"Not Found"}""")
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val products = token?.let { gateway.productsOf(it) } ?: return reply(exchange, 401, """{"message":"Unauthorized"}""")
        val brand = path.removePrefix("store/info/").lowercase()
        if (products.none { it.split(".").getOrNull(1) == brand }) {
            return reply(exchange, 403, """{"message":"No purchase of this brand"}""")
        }
        val copyrightKey = copyrightKeys[brand] ?: return reply(exchange, 404, """{"message":"Unknown brand"}""")
        reply(exchange, 200, gson.toJson(mapOf("copyrightKey" to copyrightKey)))
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
