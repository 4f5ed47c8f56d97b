package app.network.api

import app.eduapi.EduApiService
import app.network.result.ResultCallAdapterFactory
import app.text.ClientFactory
import app.text.ServiceConfig
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit

/**
 * Builds [EduApiService] clients for the education backend and the licence server.
 */
object EduApiClient {

    /**
     * Sends [token] as a Bearer Authorization header and, when given, [locale] as
     * Accept-Language.
     */
    class AuthInterceptor(private val token: String, private val locale: String?) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
            if (!locale.isNullOrEmpty()) {
                builder.addHeader("Accept-Language", locale)
            }
            return chain.proceed(builder.build())
        }
    }

    /** The base URL, converter and interceptors all come from [config]. */
    fun create(config: ServiceConfig): EduApiService {
        if (config.baseUrl.isEmpty()) {
            throw IllegalArgumentException("baseUrl is empty.")
        }
        return Retrofit.Builder()
            .baseUrl(config.baseUrl)
            .client(ClientFactory.createOkHttpClient(config.interceptors))
            .addCallAdapterFactory(ResultCallAdapterFactory())
            .addConverterFactory(config.converterFactory)
            .build()
            .create(EduApiService::class.java)
    }
}
