// Stand-in for the licence server (https://api.vpp.example/v2/: school domains, account licence),
// which cannot be reached from here. It runs on this machine (loopback, a free port); point the
// app at it with System.setProperty(EduClient.LICENCE_API_URL_PROPERTY, standIn.baseUrl). It
// refuses every request with HTTP 403, so no licence, domain or account check passes through it.
package example.vpp.api

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenceServerStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Base URL to hand to the app, ending in "/v2/" like the real one. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/v2/"

    fun start(): LicenceServerStandIn {
        server.createContext("/") { exchange ->
            val bytes = """{"message":"Forbidden"}""".toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(403, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)
}
