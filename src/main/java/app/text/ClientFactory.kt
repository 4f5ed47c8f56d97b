/*
 * Builds the pieces ApiClients hands to Retrofit. One method makes a Gson converter with a single
 * registered deserializer. The other two make OkHttp clients that run the given interceptors in
 * list order: one keeps the library's default timeouts and one sets two-minute limits.
 */
package app.text

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

internal object ClientFactory {

    /**
     * The deserializer applies only to the exact type given; other types fall back to Gson's
     * reflective mapping.
     */
    fun createGsonConverter(type: Class<*>, adapter: JsonDeserializer<*>): GsonConverterFactory {
        val gson = GsonBuilder().apply {
            registerTypeAdapter(type, adapter)
        }.create()
        return GsonConverterFactory.create(gson)
    }

    fun createOkHttpClient(interceptors: ArrayList<Interceptor>): OkHttpClient {
        return OkHttpClient.Builder().also { builder ->
            if (interceptors.isNotEmpty()) {
                for (interceptor in interceptors) {
                    builder.addInterceptor(interceptor)
                }
            }
        }.build()
    }

    /**
     * Works like createOkHttpClient but sets the connect, read and write timeouts to two minutes
     * each; an empty list adds no interceptors.
     */
    fun createOkHttpClientWithTimeouts(interceptors: ArrayList<Interceptor>): OkHttpClient {
        return OkHttpClient.Builder().also { builder ->
            builder.connectTimeout(2, TimeUnit.MINUTES)
            builder.readTimeout(2, TimeUnit.MINUTES)
            builder.writeTimeout(2, TimeUnit.MINUTES)
            if (interceptors.isNotEmpty()) {
                for (interceptor in interceptors) {
                    builder.addInterceptor(interceptor)
                }
            }
        }.build()
    }
}
