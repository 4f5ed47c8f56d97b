// Stand-in for the partner courses site (https://courses.example/: OAuth token, my courses, download
// count), which cannot be reached from here. It runs on this machine (loopback, a free port); point
// the app at it with System.setProperty(DreamMakersClient.COURSES_API_URL_PROPERTY, standIn.baseUrl).
// Accounts, tokens, courses and download counts are kept in memory; each course file is a one-page
// PDF it makes itself under files/.
package example.courses.api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CoursesStandIn : Closeable {
    private class Course(val id: Int, val language: String, val title: String, val files: List<String>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val passwords = ConcurrentHashMap<String, String>()
    private val courses = ConcurrentHashMap<String, CopyOnWriteArrayList<Course>>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val downloads = ConcurrentHashMap<String, Int>()

    /** Base URL to hand to the app, ending in "/" like the real one. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): CoursesStandIn {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun addAccount(user: String, password: String) {
        passwords[user] = password
    }

    /** Enrols [user] in a course of [language] whose files are PDFs named [files]; returns its id. */
    fun addCourse(user: String, language: String, title: String, vararg files: String): Int {
        val id = 100 + courses.values.sumOf { it.size } + 1
        courses.getOrPut(user) { CopyOnWriteArrayList() }.add(Course(id, language, title, files.toList()))
        return id
    }

    /** How often the app reported a download of [file]. */
    fun downloadCount(file: String): Int = downloads[file] ?: 0

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val method = exchange.requestMethod
        if (method == "GET" && path.startsWith("files/")) {
            return replyBytes(exchange, pdf(path.substringAfterLast('/')))
        }
        if (method != "POST") return reply(exchange, 405, """{"code":"method_not_allowed"}""")
        val form = form(exchange)
        when (path) {
            "oauth/token/" -> when (form["grant_type"]) {
                "password" -> {
                    val user = form["username"].orEmpty()
                    if (passwords[user] == null || passwords[user] != form["password"]) {
                        return reply(exchange, 401, """{"error":"invalid_grant","error_description":"Invalid username and password combination"}""")
                    }
                    reply(exchange, 200, issueTokens(user))
                }
                "refresh_token" -> {
                    val user = refreshTokens.remove(form["refresh_token"].orEmpty())
                        ?: return reply(exchange, 400, """{"error":"invalid_grant","error_description":"Invalid refresh token"}""")
                    reply(exchange, 200, issueTokens(user))
                }
                else -> reply(exchange, 400, """{"error":"unsupported_grant_type"}""")
            }
            "wp-json/study/course/me/" -> {
                val user = accessTokens[form["access_token"].orEmpty()]
                    ?: return reply(exchange, 401, """{"code":"invalid_token"}""")
                val byLanguage = LinkedHashMap<String, JsonArray>()
                for (course in courses[user].orEmpty()) {
                    byLanguage.getOrPut(course.language) { JsonArray() }.add(JsonObject().apply {
                        addProperty("title", course.title)
                        addProperty("language", course.language)
                        addProperty("course_id", course.id)
                        add("pdf_files", JsonArray().apply {
                            course.files.forEach { name ->
                                add(JsonObject().apply {
                                    addProperty("file", "${baseUrl}files/${course.id}/$name")
                                    addProperty("password", "")
                                    addProperty("name", name)
                                })
                            }
                        })
                        addProperty("thumbnail", "")
                        add("lesson", JsonArray())
                    })
                }
                val answer = JsonArray()
                byLanguage.forEach { (language, list) ->
                    answer.add(JsonObject().apply { addProperty("language", language); add("courses", list) })
                }
                reply(exchange, 200, gson.toJson(answer))
            }
            "wp-json/study/me/download" -> {
                accessTokens[form["access_token"].orEmpty()] ?: return reply(exchange, 401, """{"code":"invalid_token"}""")
                downloads.merge(form["file"].orEmpty(), 1, Int::plus)
                reply(exchange, 200, """{"result":true}""")
            }
            else -> reply(exchange, 404, """{"code":"rest_no_route"}""")
        }
    }

    private fun issueTokens(user: String): String {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        return gson.toJson(mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to 3600,
            "token_type" to "Bearer", "scope" to "basic"))
    }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun pdf(title: String): ByteArray = PDDocument().use { doc ->
        doc.addPage(PDPage())
        doc.documentInformation.title = title
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    private fun replyBytes(exchange: HttpExchange, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/pdf")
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
