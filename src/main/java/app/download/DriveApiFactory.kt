/*
 * Builds the Retrofit client used for Drive calls, and the interceptor that signs each request. A
 * caller fills a ServiceConfig with a base URL, usually from driveBaseUrl, and adds an
 * AuthHeaderInterceptor holding the token. It then calls createDriveApi, which builds an OkHttp
 * client from the config's interceptors and returns the DriveApi proxy.
 */
package app.download

import app.text.ClientFactory
import app.text.ServiceConfig
import app.network.result.ResultCallAdapterFactory
import okhttp3.Interceptor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

internal object DriveApiFactory {
    /** System property that points the Drive and token calls at another address (a stand-in on this machine). */
    const val DRIVE_API_URL_PROPERTY = "gdrive.api.url"
    private const val DRIVE_API_URL = "https://www.googleapis.com/"

    /**
     * The system property wins whenever it is set; otherwise the public Drive address is used.
     */
    fun driveBaseUrl(): String = System.getProperty(DRIVE_API_URL_PROPERTY) ?: DRIVE_API_URL

    fun createDriveApi(
        serviceConfig: ServiceConfig
    ): DriveApi {
        if (serviceConfig.baseUrl.isEmpty()) {
            throw IllegalArgumentException("baseUrl is empty.")
        }
        val okhttClient = ClientFactory.createOkHttpClientWithTimeouts(serviceConfig.interceptors)
        // The scalars converter is added before the config's converter, and Retrofit asks
        // converters in order, so plain String bodies go to the scalars converter first.
        val retrofit = Retrofit.Builder().baseUrl(serviceConfig.baseUrl).client(okhttClient).addCallAdapterFactory(ResultCallAdapterFactory()).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(serviceConfig.converterFactory).build()
        return retrofit.create(DriveApi::class.java)
    }


    class AuthHeaderInterceptor(
        val jwt: String,
        val contentType: String? = null,
        val extraHeaders: Map<String, String>? = null
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val requestBuilder = chain.request().newBuilder()
            // Headers are added, not set, so any existing header of the same name stays;
            // Content-Type falls back to JSON when none is given.
            requestBuilder.addHeader("Content-Type", this.contentType ?: "application/json")
            requestBuilder.addHeader("Authorization", "Bearer " + this.jwt)
            val map = this.extraHeaders
            if (map != null) {
                for (mutableEntry in map.entries) {
                    requestBuilder.addHeader(mutableEntry.key, mutableEntry.value)
                }
            }
            val request = requestBuilder.build()
            return chain.proceed(request)
        }
    }
}
