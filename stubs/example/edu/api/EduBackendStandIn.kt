// Stand-in for the education backend REST service (https://api.edu.example/v2/), which cannot be
// reached from here. It runs on this machine (loopback, a free port); point the app at it with
// System.setProperty(EduClient.EDU_API_URL_PROPERTY, standIn.baseUrl). State is kept in memory.
// It also serves the digital-contents catalogue (EduClient.CONTENT_API_URL_PROPERTY), whose files
// are one-page PDFs it makes itself under files/, and the study-time service that reads the daily
// goal and keeps the uploaded study records (StudyMonitoringManager.STUDY_API_URL_PROPERTY and
// StudyDataUploader.UPLOAD_URL_PROPERTY).
package example.edu.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.google.gson.JsonArray
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class EduBackendStandIn : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val accounts = ConcurrentHashMap.newKeySet<String>()
    private val dDays = ConcurrentHashMap<String, JsonObject>()
    private val targetTimes = ConcurrentHashMap<String, Int>()
    private val todayTargets = ConcurrentHashMap<String, Int>()
    private val contents = Collections.synchronizedList(ArrayList<JsonObject>())
    private val studiedSeconds = ConcurrentHashMap<String, Double>()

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

    /**
     * Offers a digital content of [title] in the catalogue under its major, middle and minor
     * categories, with a one-page PDF as its file; returns the content's id.
     */
    fun addDigitalContent(title: String, majorCategory: String, category: String, subCategory: String): String {
        val id = "dc${contents.size + 1}"
        contents.add(JsonObject().apply {
            addProperty("id", id)
            addProperty("expireTime", 0)
            addProperty("publish", true)
            addProperty("publisher", "School")
            addProperty("title", title)
            addProperty("description", title)
            addProperty("majorCategory", majorCategory)
            addProperty("category", category)
            addProperty("subCategory", subCategory)
            addProperty("contentSize", 0)
        })
        return id
    }

    /** Seconds of workspace study uploaded for the account of [token]. */
    fun studiedSeconds(token: String): Double = studiedSeconds[token] ?: 0.0

    /** Records [seconds] of workspace study for the account of [token], as an upload from another device would. */
    fun addStudiedSeconds(token: String, seconds: Double) {
        studiedSeconds.merge(token, seconds, Double::plus)
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/v2/")
        val method = exchange.requestMethod
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
        // Only the email lookup is open; every other call needs the account's bearer token.
        // Files are fetched by the system download service, which sends no token.
        if (path.startsWith("files/") && method == "GET") {
            val content = contents.firstOrNull { "files/${it.get("id").asString}.pdf" == path }
                ?: return reply(exchange, 404, """{"message":"Not Found"}""")
            return replyBytes(exchange, pdf(content.get("title").asString), "application/pdf")
        }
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
                todayTargets.remove(token)
                studiedSeconds.remove(token)
                reply(exchange, 200, """{"message":"deleted"}""")
            }
            // No D-Day saved yet: the app then shows its own default.
            path == "dday" && method == "GET" -> dDays[token]?.let { reply(exchange, 200, gson.toJson(it)) }
                ?: reply(exchange, 404, """{"message":"Not Found"}""")
            path == "dday" && method == "POST" -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                dDays[token!!] = body
                reply(exchange, 200, gson.toJson(body))
            }
            path == "studying/target" && (method == "POST" || method == "PUT") -> {
                val body = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
                targetTimes[token!!] = body.get("timeLength")?.asInt ?: 0
                // PUT sets today's goal; POST sets tomorrow's, which the study service does not report today.
                if (method == "PUT") todayTargets[token] = targetTimes[token]!!
                reply(exchange, 200, """{"result":"OK"}""")
            }
            path == "templates/categories" && method == "GET" ->
                reply(exchange, 200, """{"categories":[]}""")
            path == "digitalcontents/categories" && method == "GET" ->
                reply(exchange, 200, gson.toJson(JsonObject().apply { add("categories", categoryTree()) }))
            path == "digitalcontents" && method == "GET" ->
                reply(exchange, 200, gson.toJson(JsonObject().apply { add("contents", gson.toJsonTree(contents.toList())) }))
            path.startsWith("digitalcontents/") && method == "GET" -> {
                val content = contents.firstOrNull { it.get("id").asString == path.removePrefix("digitalcontents/") }
                    ?: return reply(exchange, 404, """{"message":"Not Found"}""")
                val title = content.get("title").asString
                val file = JsonObject().apply {
                    addProperty("name", "$title.pdf")
                    addProperty("downloadUrl", "${baseUrl}files/${content.get("id").asString}.pdf")
                    addProperty("pw", "")
                    addProperty("contentName", title)
                    addProperty("doctype", "pdf")
                    addProperty("protect", false)
                }
                reply(exchange, 200, gson.toJson(JsonObject().apply { add("items", JsonArray().apply { add(file) }) }))
            }
            path == "fsc/u/studying" && method == "GET" -> {
                val studied = studiedSeconds(token!!)
                val answer = JsonObject().apply { addProperty("duration", studied) }
                todayTargets[token]?.let { goal ->
                    answer.add("goalDaily", JsonObject().apply {
                        add("current", JsonObject().apply { addProperty("timeLength", goal) })
                        addProperty("continuousDays", if (studied > goal) 1 else 0)
                    })
                }
                reply(exchange, 200, gson.toJson(answer))
            }
            path == "fsc/u/studying" && method == "POST" -> {
                // One part per day file ("<date>_app_<n>.json" or "<date>_workspace_<n>.json"), each
                // {"events":[{"start":s,"end":e}]}; workspace time counts as study.
                for ((name, text) in multipartParts(exchange)) {
                    if (!name.contains("_workspace_")) continue
                    val events = gson.fromJson(text, JsonObject::class.java).getAsJsonArray("events") ?: continue
                    val seconds = events.sumOf { it.asJsonObject.get("end").asDouble - it.asJsonObject.get("start").asDouble }
                    studiedSeconds.merge(token!!, seconds, Double::plus)
                }
                reply(exchange, 200, """{"result":"success"}""")
            }
            else -> reply(exchange, 404, """{"message":"Not Found"}""")
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** Major, middle and minor categories of the offered contents, in the order first offered. */
    private fun categoryTree(): JsonArray {
        var nextId = 1
        val tree = LinkedHashMap<String, LinkedHashMap<String, LinkedHashSet<String>>>()
        synchronized(contents) {
            for (c in contents) {
                tree.getOrPut(c.get("majorCategory").asString) { LinkedHashMap() }
                    .getOrPut(c.get("category").asString) { LinkedHashSet() }.add(c.get("subCategory").asString)
            }
        }
        fun node(name: String, priority: Int, subs: JsonArray) = JsonObject().apply {
            addProperty("id", nextId++)
            addProperty("name", name)
            addProperty("priority", priority)
            add("subCategories", subs)
            addProperty("belvirix", 0)
        }
        return JsonArray().apply {
            tree.entries.forEachIndexed { i, (major, middles) ->
                add(node(major, i + 1, JsonArray().apply {
                    middles.entries.forEachIndexed { j, (middle, minors) ->
                        add(node(middle, j + 1, JsonArray().apply {
                            minors.forEachIndexed { k, minor -> add(node(minor, k + 1, JsonArray())) }
                        }))
                    }
                }))
            }
        }
    }

    private fun pdf(title: String): ByteArray = PDDocument().use { doc ->
        doc.addPage(PDPage())
        doc.documentInformation.title = title
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /** The parts of a multipart/form-data body as (file name, text). */
    private fun multipartParts(exchange: HttpExchange): List<Pair<String, String>> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
            ?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return body.split("--$boundary").mapNotNull { part ->
            val headers = part.substringBefore("\r\n\r\n", "")
            val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
    }

    private fun replyBytes(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun reply(exchange: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
