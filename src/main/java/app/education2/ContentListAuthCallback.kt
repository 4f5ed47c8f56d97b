/*
 * Fetches the content list once an auth step reports back, and delivers either the parsed list or
 * a message with a code to one of two callbacks. invoke reads the saved auth info on the caller's
 * thread, then starts a coroutine on Dispatchers.IO. That coroutine builds an API client whose
 * interceptor carries the user id and locale, and calls getElveTiaList. Both callbacks therefore
 * run later on an IO thread, after invoke has already returned.
 */
package app.education2

import android.content.Context
import app.elvetia.ElveTiaCategoryStore
import app.network.api.EduApiClient
import app.text.ServiceConfig
import app.network.result.Result
import com.belvirix.flexcilnote.edu.R
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import response.ElveTiaListResponse

internal class ContentListAuthCallback(
    private val context: Context,
    private val listCallback: (ElveTiaListResponse) -> Unit,
    private val errorCallback: (String, Int) -> Unit,
) : (Boolean) -> Unit {
    private val language = ""

    override fun invoke(success: Boolean) {
        // Without auth info, or without a user id in it, no request is made; these cases report
        // code 0 and -1.
        val authInfo = EduClient.loadAuthInfo(context)
        if (authInfo == null) {
            errorCallback("authInfo is null", 0)
            return
        }
        val idToken = authInfo.userId
        if (idToken == null) { errorCallback("idToken is null", -1); return }

        // A fresh scope is created on every call, so invoke does not wait for the request to
        // finish.
        CoroutineScope(Dispatchers.IO).launch {
            val locale = EduClient.getLocaleTag()
            val settings = ServiceConfig(false)
            settings.baseUrl = EduClient.baseUrl(EduClient.CONTENT_API_URL_PROPERTY, "https://edu-backend.example/v2/")
            settings.interceptors.add(EduApiClient.AuthInterceptor(idToken, locale))
            val api = EduApiClient.create(settings)
            val result = api.getElveTiaList()


            when (result) {
                is Result.Success -> {
                    // A successful response with a null body is reported with code -9 and is not
                    // passed on. lastFetchTime is set only when a body exists, and before
                    // listCallback runs.
                    result.body?.let { list ->
                        ElveTiaCategoryStore.lastFetchTime = System.currentTimeMillis()
                        listCallback(list)
                    } ?: errorCallback("getElveTiaItemInfo body is empty", -9)
                }

                is Result.ApiError -> {
                    // The HTTP code picks the message: 404 gives the request-failed text formatted
                    // with 404, 503 gives the server-error text, and anything else, such as 302,
                    // gives the generic unknown text. The raw code is always the second argument.
                    errorCallback(
                        when (result.code) {
                            in 400..499 -> context.getString(R.string.sconn_api_request_failed, result.code)
                            in 500..599 -> context.getString(R.string.sconn_api_server_error, result.code)
                            else -> context.getString(R.string.sconn_network_error_unknown)
                        }, result.code
                    )
                }

                is Result.NetworkError -> {
                    // The three listed exception types map to fixed strings. Any other exception
                    // uses its own message, or the generic text when that is null.
                    val errorMessage = when (result.exception) {
                        is UnknownHostException -> context.getString(R.string.err_failed_connect_network)
                        is SocketTimeoutException -> context.getString(R.string.sconn_network_error_server_timeout)
                        is SSLHandshakeException -> context.getString(R.string.err_network_ssl_handshake_invalidtime)
                        else -> result.exception.message ?: context.getString(R.string.sconn_network_error_unknown)
                    }
                    // Every network-level failure is reported with code 609, whatever the
                    // exception.
                    errorCallback(errorMessage ?: "An unknown error has occurred", 609)
                }

                else -> throw UnsupportedOperationException("Occurred Error while getElveTiaItemInfo")
            }
        }
        return
    }
}
