/*
 * Builds a JSON request that maps purchased product ids to their values, adds fixed platform, app
 * and type fields, and sends it through ApiServices.authApi.authorize. The Result is then turned
 * into one callback: onSuccess receives the body's accessToken, and onError receives a localized
 * message chosen by HTTP status range or by exception type. Any Result subtype other than the
 * three handled here causes a throw.
 */
package app.download2

import android.content.Context
import app.network.result.Result
import app.network3.ApiServices
import com.belvirix.flexcilnote.edu.R
import com.google.gson.JsonObject
import app.draroria.ResultCallback
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

object DownloadUrlFetcher {

    suspend fun fetchDownloadUrl(context: Context, productIds: Map<String,String>, callback: ResultCallback) {
        // entries with an empty value are left out of the request
        val purchased = JsonObject()
        for ((key, value) in productIds) {
            if (value != "") {
                purchased.addProperty(key, value)
            }
        }
        val request = JsonObject()
        request.addProperty("platform", "Android")
        request.addProperty("appId", "com.belvirix.flexcilnote")
        request.addProperty("type", "Production")
        // If every value is empty, an empty "purchased" object is still sent.
        request.add("purchased", purchased)
        val result = ApiServices.authApi.authorize(request)
        when (result) {
            is Result.ApiError -> { // Request made and server responded
                // For example, 404 gives the request-failed message with the code, 503 gives the
                // server-error message, and any other code, such as 302, gives the generic unknown
                // message.
                val message = when(result.code){
                    in 400..499 -> context.getString(R.string.dmc_api_request_failed, result.code)
                    in 500..599 -> context.getString(R.string.dmc_api_server_error, result.code)
                    else -> context.getString(R.string.dmc_network_error_unknown)
                }
                callback.onError(message)
            }
            is Result.NetworkError -> { // Couldn't even make the request.
                val message = when(result.exception){
                    is UnknownHostException -> context.getString(R.string.err_failed_connect_network)
                    is SocketTimeoutException -> context.getString(R.string.dmc_network_error_server_timeout)
                    is SSLHandshakeException -> context.getString(R.string.err_network_ssl_handshake_invalidtime)
                    else -> {
                        // Other exceptions report their own message, or the generic unknown
                        // message when that message is null.
                        result.exception.message ?: context.getString(R.string.dmc_network_error_unknown)
                    }
                }
                callback.onError(message)
            }
            is Result.Success -> {
                // Also catches an exception thrown inside callback.onSuccess, which then leads to
                // onError as well.
                runCatching {
                    // A null body is reported as "body is empty" rather than as a success.
                    result.body?.let { callback.onSuccess(it.accessToken) } ?: callback.onError("body is empty")
                }.onFailure {
                    it.printStackTrace()
                    callback.onError("at:Download Url is fault.")
                }
            }
            else -> {
                // Propagates out of this suspend function, so the caller has to handle it.
                throw UnsupportedOperationException("Occurred Error while getDownloadUrl()")
            }
        }
    }
}
