// Stand-in for Google Drive's REST service and its OAuth token endpoint
// (https://www.googleapis.com/: drive/v3/files, oauth2/v4/token), which cannot be reached from
// here. It runs on this machine (loopback, a free port); point the app at it with
// System.setProperty(DriveApiFactory.DRIVE_API_URL_PROPERTY, standIn.baseUrl). Accounts, tokens
// and files are kept in memory.
package example.gdrive.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DriveStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    /** Refresh token to account e-mail, as granted when the account signed in. */
    private val refreshTokens = ConcurrentHashMap<String, String>()
    /** Access token handed out by a refresh, to its account. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val files = CopyOnWriteArrayList<DriveFile>()

    /** One file or folder of an account's Drive. */
    data class DriveFile(
        val owner: String,
        val id: String,
        val name: String,
        val mimeType: String,
        val appProperties: Map<String, String>,
        val trashed: Boolean = false,
        val createdTime: String = "2026-01-01T00:00:00.000Z"
    )

    /** Base URL to hand to the app, ending in "/" like the real one. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): DriveStandIn {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    /** Grants [refreshToken] to [email], as signing in with Google and allowing Drive does. */
    fun addAccount(email: String, refreshToken: String) {
        refreshTokens[refreshToken] = email
    }

    /** Puts a file or folder in [owner]'s Drive; returns its new id. */
    fun addFile(owner: String, name: String, mimeType: String, appProperties: Map<String, String>): String {
        val id = UUID.randomUUID().toString()
        files.add(DriveFile(owner, id, name, mimeType, appProperties))
        return id
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/oauth2/v4/token" && exchange.requestMethod == "POST" -> token(exchange)
            path == "/drive/v3/files" && exchange.requestMethod == "GET" -> listFiles(exchange)
            else -> reply(exchange, 404, """{"error":{"code":404,"message":"Not Found"}}""")
        }
    }

    /** Only the refresh grant is offered; an unknown refresh token is refused as invalid_grant. */
    private fun token(exchange: HttpExchange) {
        val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
        val refresh = body?.get("refresh_token")?.asString
        val email = refresh?.let { refreshTokens[it] }
        if (body?.get("grant_type")?.asString != "refresh_token" || email == null) {
            return reply(exchange, 400, """{"error":"invalid_grant"}""")
        }
        val access = UUID.randomUUID().toString()
        accessTokens[access] = email
        reply(exchange, 200, gson.toJson(mapOf(
            "access_token" to access,
            "id_token" to UUID.randomUUID().toString(),
            "expires_in" to 3599,
            "token_type" to "Bearer",
            "scope" to body.get("scope")?.asString
        )))
    }

    /**
     * Lists the caller's files matching the query's terms that Drive offers and the app uses:
     * trashed, mimeType and "appProperties has {key = .. and value = ..}".
     */
    private fun listFiles(exchange: HttpExchange) {
        val token = exchange.requestHeaders["Authorization"].orEmpty()
            .map { it.removePrefix("Bearer ") }.firstOrNull { accessTokens.containsKey(it) }
            ?: return reply(exchange, 401, """{"error":{"code":401,"message":"Invalid Credentials"}}""")
        val owner = accessTokens.getValue(token)
        val q = query(exchange)["q"].orEmpty()
        val mimeType = Regex("mimeType = '([^']*)'").find(q)?.groupValues?.get(1)
        val trashed = Regex("trashed = (true|false)").find(q)?.groupValues?.get(1)?.toBoolean()
        val props = Regex("appProperties has \\{key = '([^']*)' and value = '([^']*)'\\}").findAll(q)
            .map { it.groupValues[1] to it.groupValues[2] }.toList()
        val found = files.filter { f ->
            f.owner == owner &&
                (mimeType == null || f.mimeType == mimeType) &&
                (trashed == null || f.trashed == trashed) &&
                props.all { (k, v) -> f.appProperties[k] == v }
        }.map {
            mapOf("id" to it.id, "name" to it.name, "mimeType" to it.mimeType, "createdTime" to it.createdTime,
                "modifiedTime" to it.createdTime, "trashed" to it.trashed, "appProperties" to it.appProperties)
        }
        reply(exchange, 200, gson.toJson(mapOf("files" to found)))
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
