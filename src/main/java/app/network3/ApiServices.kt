/*
 * Builds two lazily created Retrofit clients for the AuthApi interface that differ only in base
 * URL and in the header interceptor they install. Each provider object is a () -> AuthApi passed
 * to lazy, so the Gson converter, OkHttp client and Retrofit instance are built on first access
 * and then reused. Both interceptors add the same JSON content type, API key and request id
 * headers, and LocaleHeaderInterceptor also sends Accept-Language.
 */
package app.network3

import app.education2.EduClient
import app.network.result.ResultCallAdapterFactory
import app.text.ClientFactory
import com.google.gson.GsonBuilder
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

object ApiServices {

    /**
     * Built by AuthApiProvider on first read; Kotlin's default lazy is synchronized, so concurrent
     * first reads still build one instance.
     */
    val authApi: AuthApi by lazy(AuthApiProvider)

    /**
     * Same interface as authApi, but bound to the other base URL and sending the locale header.
     */
    val belvirixApi: AuthApi by lazy(BelvirixApiProvider)

    class LocaleHeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
            request.addHeader("Content-Type", "application/json")
            request.addHeader("X-API-Key", FormatLabels.formatLabel())
            request.addHeader("belvirix-request-id", "notesapp")
            // Read on every request, so a locale change applies to the next call; for example
            // language "zh" with script "Hant" gives "zh-Hant", and "en" with no script gives
            // "en".
            val lang = Locale.getDefault().language
            val script = Locale.getDefault().script
            // No Accept-Language header is added when the default locale has an empty language.
            if (lang!!.isNotEmpty()) {
                val combined = if (script!!.isNotEmpty()) {
                    String.format("%s-%s", lang, script)
                } else {
                    lang
                }
                request.addHeader("Accept-Language", combined)
            }
            return chain.proceed(request.build())
        }
    }

    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request().newBuilder()
            request.addHeader("Content-Type", "application/json")
            request.addHeader("X-API-Key", FormatLabels.formatLabel())
            request.addHeader("belvirix-request-id", "notesapp")
            return chain.proceed(request.build())
        }
    }

    object AuthApiProvider : () -> AuthApi {
        override fun invoke(): AuthApi {
            val gsonBuilder = GsonBuilder()
            // Lenient parsing lets Gson accept JSON that strict mode would reject.
            gsonBuilder.setLenient()
            val factory = GsonConverterFactory.create(gsonBuilder.create())
            val interceptors = ArrayList<Interceptor>()
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                // Level NONE means the logging interceptor passes requests through without logging
                // anything.
                level = HttpLoggingInterceptor.Level.NONE
            }
            interceptors.add(loggingInterceptor)
            interceptors.add(HeaderInterceptor())

            // Retrofit consults ResultCallAdapterFactory for the Result return type that AuthApi
            // declares.
            return Retrofit.Builder()
                .baseUrl(EduClient.baseUrl("notes.gateway.url", "https://api-gateway.notesapp.example/"))
                .client(ClientFactory.createOkHttpClient(interceptors))
                .addCallAdapterFactory(ResultCallAdapterFactory())
                .addConverterFactory(factory)
                .build()
                .create(AuthApi::class.java)
        }
    }

    object BelvirixApiProvider : () -> AuthApi {
        override fun invoke(): AuthApi {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setLenient()
            val factory = GsonConverterFactory.create(gsonBuilder.create())
            val interceptors = ArrayList<Interceptor>()
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            interceptors.add(loggingInterceptor)
            interceptors.add(LocaleHeaderInterceptor())

            return Retrofit.Builder()
                .baseUrl(EduClient.baseUrl("notes.api.url", "https://api.notesapp.example/v2/"))
                .client(ClientFactory.createOkHttpClient(interceptors))
                .addCallAdapterFactory(ResultCallAdapterFactory())
                .addConverterFactory(factory)
                .build()
                .create(AuthApi::class.java)
        }
    }
}
