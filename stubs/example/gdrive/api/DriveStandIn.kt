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
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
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
        val createdTime: String = "2026-01-01T00:00:00.000Z",
        val parents: List<String> = emptyList(),
        val modifiedTime: String = createdTime,
        val content: ByteArray = ByteArray(0)
    )

    /** Drive's modifiedTime; each change gets a later one, even within one millisecond. */
    private val clock = AtomicLong()
    private fun now(): String =
        Instant.ofEpochMilli(clock.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }).toString()

    /** The files and folders now in [owner]'s Drive. */
    fun files(owner: String): List<DriveFile> = files.filter { it.owner == owner }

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

    /** Puts a file or folder (in [parents], holding [content]) in [owner]'s Drive; returns its new id. */
    fun addFile(
        owner: String, name: String, mimeType: String, appProperties: Map<String, String>,
        parents: List<String> = emptyList(), content: ByteArray = ByteArray(0)
    ): String {
        val id = UUID.randomUUID().toString()
        val time = now()
        files.add(DriveFile(owner, id, name, mimeType, appProperties, createdTime = time, parents = parents, modifiedTime = time, content = content))
        return id
    }

    /** Replaces the content of file [id], as a change made on another device; its modifiedTime moves on. */
    fun changeFile(id: String, content: ByteArray) {
        val old = files.first { it.id == id }
        files[files.indexOf(old)] = old.copy(content = content, modifiedTime = now())
    }

    override fun close() = server.stop(0)

    /** How many requests the stand-in has answered. */
    val requestCount = AtomicLong()

    private fun handle(exchange: HttpExchange) {
        requestCount.incrementAndGet()
        val path = exchange.requestURI.path
        when {
            path == "/oauth2/v4/token" && exchange.requestMethod == "POST" -> token(exchange)
            path == "/drive/v3/files" && exchange.requestMethod == "GET" -> listFiles(exchange)
            path == "/drive/v3/files" && exchange.requestMethod == "POST" -> create(exchange, false)
            path == "/upload/drive/v3/files" && exchange.requestMethod == "POST" -> create(exchange, true)
            path.startsWith("/upload/drive/v3/files/") && exchange.requestMethod == "PATCH" -> update(exchange)
            path.startsWith("/drive/v3/files/") && exchange.requestMethod == "GET" -> download(exchange)
            else -> notFound(exchange)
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
        val owner = owner(exchange) ?: return unauthorized(exchange)
        val q = query(exchange)["q"].orEmpty()
        val mimeType = Regex("mimeType = '([^']*)'").find(q)?.groupValues?.get(1)
        val trashed = Regex("trashed = (true|false)").find(q)?.groupValues?.get(1)?.toBoolean()
        val parent = Regex("'([^']*)' in parents").find(q)?.groupValues?.get(1)
        val props = Regex("appProperties has \\{key = '([^']*)' and value = '([^']*)'\\}").findAll(q)
            .map { it.groupValues[1] to it.groupValues[2] }.toList()
        val found = files.filter { f ->
            f.owner == owner &&
                (mimeType == null || f.mimeType == mimeType) &&
                (trashed == null || f.trashed == trashed) &&
                (parent == null || parent in f.parents) &&
                props.all { (k, v) -> f.appProperties[k] == v }
        }.map { metadata(it) }
        reply(exchange, 200, gson.toJson(mapOf("files" to found)))
    }

    private fun metadata(f: DriveFile) = mapOf("id" to f.id, "name" to f.name, "mimeType" to f.mimeType,
        "createdTime" to f.createdTime, "modifiedTime" to f.modifiedTime, "size" to f.content.size.toString(),
        "parents" to f.parents, "trashed" to f.trashed, "appProperties" to f.appProperties)

    private fun owner(exchange: HttpExchange): String? = exchange.requestHeaders["Authorization"].orEmpty()
        .map { it.removePrefix("Bearer ") }.firstNotNullOfOrNull { accessTokens[it] }

    private fun unauthorized(exchange: HttpExchange) =
        reply(exchange, 401, """{"error":{"code":401,"message":"Invalid Credentials"}}""")

    /**
     * Creates a file from JSON metadata, or with [upload] from a multipart/related body: the
     * metadata part, then the content part.
     */
    private fun create(exchange: HttpExchange, upload: Boolean) {
        val owner = owner(exchange) ?: return unauthorized(exchange)
        val body = exchange.requestBody.readBytes()
        var metadataJson = String(body, Charsets.UTF_8)
        var content = ByteArray(0)
        if (upload) {
            val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
            val boundary = Regex("boundary=\"?([^\";]+)").find(type)?.groupValues?.get(1)
                ?: return reply(exchange, 400, """{"error":{"code":400,"message":"Bad multipart"}}""")
            // ISO-8859-1 maps bytes to chars one to one, so the content part survives the split.
            val parts = String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1)
                .map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
            if (parts.size != 2) return reply(exchange, 400, """{"error":{"code":400,"message":"Bad multipart"}}""")
            metadataJson = String(parts[0].toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            content = parts[1].toByteArray(Charsets.ISO_8859_1)
        }
        val meta = gson.fromJson(metadataJson, JsonObject::class.java)
        val time = now()
        val file = DriveFile(owner, UUID.randomUUID().toString(), meta.get("name")?.asString ?: "Untitled",
            meta.get("mimeType")?.asString ?: "application/octet-stream",
            meta.getAsJsonObject("appProperties")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty(),
            createdTime = time, modifiedTime = time,
            parents = meta.getAsJsonArray("parents")?.map { it.asString }.orEmpty(), content = content)
        files.add(file)
        reply(exchange, 200, gson.toJson(metadata(file)))
    }

    /** Replaces a file's content (uploadType=media). */
    private fun update(exchange: HttpExchange) {
        val owner = owner(exchange) ?: return unauthorized(exchange)
        val id = exchange.requestURI.path.substringAfterLast('/')
        val old = files.firstOrNull { it.owner == owner && it.id == id } ?: return notFound(exchange)
        val new = old.copy(content = exchange.requestBody.readBytes(), modifiedTime = now())
        files[files.indexOf(old)] = new
        reply(exchange, 200, gson.toJson(metadata(new)))
    }

    /** A file's content (alt=media). */
    private fun download(exchange: HttpExchange) {
        val owner = owner(exchange) ?: return unauthorized(exchange)
        val id = exchange.requestURI.path.substringAfterLast('/')
        val file = files.firstOrNull { it.owner == owner && it.id == id }
        if (file == null || query(exchange)["alt"] != "media") return notFound(exchange)
        exchange.responseHeaders.add("Content-Type", "application/octet-stream")
        exchange.sendResponseHeaders(200, if (file.content.isEmpty()) -1 else file.content.size.toLong())
        exchange.responseBody.use { it.write(file.content) }
    }

    private fun notFound(exchange: HttpExchange) = reply(exchange, 404, """{"error":{"code":404,"message":"File not found"}}""")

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
