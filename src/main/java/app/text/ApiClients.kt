/*
 * Lazily builds Retrofit StudyService instances for the courses API. Each property fills a
 * ServiceConfig with the same base URL and, except for studyService, a Gson converter with one
 * custom deserializer. It then passes the config to createService, which checks the URL, builds an
 * OkHttp client from the config's interceptors and creates the service. All four services share
 * the StudyService interface and differ only in how response bodies are parsed.
 */
package app.text

import app.dmc.DownloadResponse
import app.dmc.MyCourseListResponse
import app.dmc.UserInfoResponse
import app.draroria.DreamMakersClient
import app.education2.EduClient
import app.network.result.ResultCallAdapterFactory
import com.belvirix.flexcilnote.derivedproduct.dreammakers.api.deserializer.DownloadUrlDeserializer
import com.belvirix.flexcilnote.derivedproduct.dreammakers.api.deserializer.MyCourseListDeserializer
import com.belvirix.flexcilnote.derivedproduct.dreammakers.api.deserializer.UserInfoDeserializer
import retrofit2.Retrofit

internal object ApiClients {

     /**
      * Every service below passes this, together with the courses property key, to
      * EduClient.baseUrl.
      */
     const val WEB_URL = "https://courses.example/"

    /**
     * Each constant keeps its request string in type, for example REFRESH_TOKEN.type is
     * "refresh_token".
     */
    enum class GrantType(val type: String) {
        PASSWORD("password"),
        REFRESH_TOKEN("refresh_token")
    }

    /**
     * Built on first access and reused afterwards; this one keeps ServiceConfig's default lenient
     * Gson converter.
     */
    val studyService by lazy {
        ServiceConfig(false).apply {
            baseUrl = EduClient.baseUrl(DreamMakersClient.COURSES_API_URL_PROPERTY, WEB_URL)
        }.run { createService(this) }
    }

    val courseListService by lazy {
        ServiceConfig(false).apply {
            baseUrl = EduClient.baseUrl(DreamMakersClient.COURSES_API_URL_PROPERTY, WEB_URL)
            // Replaces the default converter, so this Gson parses MyCourseListResponse through the
            // deserializer and is not set lenient.
            converterFactory = ClientFactory.createGsonConverter(
                MyCourseListResponse::class.java,
                MyCourseListDeserializer()
            )
        }.run { createService(this) }
    }

    val userInfoService by lazy {
        ServiceConfig(false).apply {
            baseUrl = EduClient.baseUrl(DreamMakersClient.COURSES_API_URL_PROPERTY, WEB_URL)
            converterFactory = ClientFactory.createGsonConverter(
                UserInfoResponse::class.java,
                UserInfoDeserializer()
            )
        }.run { createService(this) }
    }

    val downloadUrlService by lazy {
        ServiceConfig(false).apply {
            baseUrl = EduClient.baseUrl(DreamMakersClient.COURSES_API_URL_PROPERTY, WEB_URL)
            converterFactory = ClientFactory.createGsonConverter(
                DownloadResponse::class.java,
                DownloadUrlDeserializer()
            )
        }.run { createService(this) }
    }


    /**
     * An empty base URL throws IllegalArgumentException here, before Retrofit is touched. The
     * client uses OkHttp's default timeouts, not the two-minute ones.
     */
    fun createService(config: ServiceConfig): StudyService {
        if (config.baseUrl.isEmpty()) {
            throw IllegalArgumentException("baseUrl is empty.")
        }
        val client = ClientFactory.createOkHttpClient(config.interceptors)
        return Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(client)
            .addCallAdapterFactory(ResultCallAdapterFactory())
            .addConverterFactory(config.converterFactory)
            .build()
            .create(StudyService::class.java)
    }
}
