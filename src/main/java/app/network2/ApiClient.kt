/*
 * Builds the Retrofit ApiService. The lazy default instance uses a configured base URL and
 * HeaderInterceptor, and createService builds one for any ServiceConfig. Interceptors in the
 * config go to the OkHttp client, and ResultCallAdapterFactory wraps the responses.
 * HeaderInterceptor adds JSON, key and locale headers to each request, and AuthInterceptor adds a
 * bearer token.
 */
package app.network2

import app.education2.EduClient
import app.network.result.ResultCallAdapterFactory
import app.network3.FormatLabels
import app.text.ClientFactory
import app.text.ServiceConfig
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit

object ApiClient {

    /**
     * Built once, on first access; later reads reuse the same service.
     */
    val service: ApiService by lazy {
        val settings = ServiceConfig(false)
        settings.baseUrl = EduClient.baseUrl("noteapp.api.url", "https://api.noteapp.example/v2/")
        settings.interceptors.add(HeaderInterceptor())
        createService(settings)
    }

    fun createService(settings: ServiceConfig): ApiService {

        // Fails fast on an empty base URL; Retrofit also needs the base URL to end with a slash.
        if (settings.baseUrl.isEmpty()) {
            throw IllegalArgumentException("baseUrl is empty.")
        }

        val retrofit = Retrofit.Builder()
            .baseUrl(settings.baseUrl)
            .client(ClientFactory.createOkHttpClient(settings.interceptors))
            .addCallAdapterFactory(ResultCallAdapterFactory())
            .addConverterFactory(settings.converterFactory)
            .build()
        return retrofit.create(ApiService::class.java)
    }

    class HeaderInterceptor : Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {

            val requestBuilder = chain.request()
                .newBuilder()
                .apply {
                    addHeader("Content-Type", "application/json")
                    addHeader("X-API-Key", FormatLabels.formatLabel())
                    addHeader("belvirix-request-id", "noteapp")
                }

            // Language and script are joined, so sr and Latn give sr-Latn; with no language, the
            // Accept-Language header is left out.
            var language = Locale.getDefault().language
            val script = Locale.getDefault().script
            if (language.isNotEmpty()) {
                if (script.isNotEmpty()) {
                    language = String.format("%s-%s", language, script)
                }
                requestBuilder.addHeader("Accept-Language", language)
            }
            return chain.proceed(requestBuilder.build())
        }
    }


    class AuthInterceptor(val jwt: String) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val requestBuilder = chain.request()
                .newBuilder()
                .apply {
                    addHeader("Authorization", "Bearer $jwt")
                }

            return chain.proceed(requestBuilder.build())
        }
    }
}
