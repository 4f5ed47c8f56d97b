/*
 * Adds the device id and a bearer access token as headers to each request passing through the
 * OkHttp client, then forwards the rebuilt request down the chain.
 */
package brivotec

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class AuthHeaderInterceptor(private val accessToken: String, private val deviceId: String) :
    Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()
        builder.addHeader("x-device-id", deviceId)
        builder.addHeader("Authorization", "Bearer $accessToken")

        return chain.proceed(builder.build())
    }
}
