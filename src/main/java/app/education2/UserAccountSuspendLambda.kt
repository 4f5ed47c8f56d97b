/*
 * Builds an API client from EduClient.baseUrl with an auth interceptor carrying the token, then
 * calls getUserAccount. A success with a body goes to onSuccess and one without a body goes to
 * onEmptyBody. API and network errors become localized messages sent to onFailure with code 0. Any
 * other Result type throws.
 */
package app.education2

import android.content.Context
import app.network.api.EduApiClient
import app.text.ServiceConfig
import app.network.result.Result
import com.belvirix.flexcilnote.edu.R
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import response.BelvirixSconnUserAccountResponse

suspend fun UserAccountSuspendLambda(
    context: Context,
    authToken: String,
    onEmptyBody: (String) -> Unit,
    onFailure: (String, Int) -> Unit,
    onSuccess: (BelvirixSconnUserAccountResponse) -> Unit
) {
    val url = EduClient.baseUrl(EduClient.LICENCE_API_URL_PROPERTY, "https://api.vpp.example/v2/")
    val builder = ServiceConfig(false)
    builder.baseUrl = url
    builder.interceptors.add(EduApiClient.AuthInterceptor(authToken, null))
    val emailApi = EduApiClient.create(builder)

    val response = emailApi.getUserAccount()

    when (response) {
        is Result.Success -> {
            // A null body is not treated as a failure; it goes to onEmptyBody with a fixed text.
            response.body?.let {
                onSuccess(it)
            } ?: onEmptyBody("body is empty")
        }

        is Result.ApiError -> {
            // Codes are grouped by range. For example, 404 gives the request-failed text with 404
            // filled in, 503 gives the server-error text, and 302 gives the unknown-error text.
            val message = when (response.code) {
                in 400..499 -> context.getString(R.string.sconn_api_request_failed, response.code)
                in 500..599 -> context.getString(R.string.sconn_api_server_error, response.code)
                else -> context.getString(R.string.sconn_network_error_unknown)
            }

            onFailure(message, 0)
        }

        is Result.NetworkError -> {
            // Known exception types map to specific strings. Otherwise the exception's own message
            // is used, with fallbacks only when that text is null.
            val msg = when (response.exception) {
                is UnknownHostException -> context.getString(R.string.err_failed_connect_network)
                is SocketTimeoutException -> context.getString(R.string.sconn_network_error_server_timeout)
                is SSLHandshakeException -> context.getString(R.string.err_network_ssl_handshake_invalidtime)
                else -> response.exception.message
                    ?: context.getString(R.string.sconn_network_error_unknown)
            } ?: "An unknown error has occurred"

            onFailure(msg, 0)
        }

        else -> {
            throw UnsupportedOperationException("Occurred Error while checkRegisteredEmail()")
        }

    }
}
