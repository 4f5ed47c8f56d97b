/*
 * Deletes the user's account through the edu API and reports the outcome through a callback. It
 * builds a one-off Retrofit client, awaits deleteUserAccount, and matches the Result. Network
 * exceptions and HTTP error codes become localized messages for onError. An empty success body
 * goes to onFailure. A non-empty body signs out and clears stored auth before onSuccess(true).
 */
package app.education2

import android.content.Context
import app.network.api.EduApiClient
import app.eduapi.EduApiService
import app.network.result.Result
import app.network.result.ResultCallAdapterFactory
import com.belvirix.flexcilnote.edu.R
import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

suspend fun deleteUserAccountTask(
    accessToken: String,
    onFailure: (String) -> Unit,
    context: Context,
    onError: (String) -> Unit,
    email: String?,
    onSuccess: (Boolean) -> Unit
) {
    // The logging interceptor is added before the auth interceptor, and the list is handed to the
    // shared client factory.
    val interceptorList = ArrayList<Interceptor>()
    // Level NONE keeps the logging interceptor in the chain but logs nothing.
    val httpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
    interceptorList.add(httpLoggingInterceptor)
    interceptorList.add(EduApiClient.AuthInterceptor(accessToken, null))
    // The Result call adapter makes deleteUserAccount return a Result that the when below matches,
    // and the scalars converter handles plain-string bodies.
    val retrofit = Retrofit.Builder()
        .baseUrl(EduClient.baseUrl(EduClient.EDU_API_URL_PROPERTY, "https://api.edu.example/v2/"))
        .client(app.text.ClientFactory.createOkHttpClient(interceptorList))
        .addCallAdapterFactory(ResultCallAdapterFactory())
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    val response = retrofit.create(EduApiService::class.java).deleteUserAccount()
    when (response) {
        is Result.NetworkError -> {
            val throwable = response.exception
            // Known connection failures map to fixed strings. Any other exception uses its own
            // message, or the unknown-error string if it has none.
            val message = when (throwable) {
                is UnknownHostException ->
                    context.getString(R.string.err_failed_connect_network)

                is SocketTimeoutException ->
                    context.getString(R.string.sconn_network_error_server_timeout)

                is SSLHandshakeException ->
                    context.getString(R.string.err_network_ssl_handshake_invalidtime)

                else ->
                    throwable.message
                        ?: context.getString(R.string.sconn_network_error_unknown)
            } ?: "An unknown error has occurred"
            onError(message)
        }

        is Result.Success -> {
            val body = response.body
            if (body != null) {
                // Both the sign-out success and failure lambdas clear stored auth for email and
                // report true, so a failed sign-out still ends in onSuccess(true) without its
                // message.
                EduClient.signOut(
                    context,
                    {
                        EduClient.clearAuth(context, email)
                        onSuccess(true)
                    },
                    { errorMessage ->
                        EduClient.clearAuth(context, email)
                        onSuccess(true)
                    }
                )
            } else {
                onFailure("body is empty")
            }
        }

        is Result.ApiError -> {
            // For example, 404 gives the request-failed string formatted with 404, 503 gives the
            // server-error string with 503, and a code such as 302 gives the unknown-error string.
            val message = when (response.code) {
                in 400..499 ->
                    context.getString(R.string.sconn_api_request_failed, response.code)

                in 500..599 ->
                    context.getString(R.string.sconn_api_server_error, response.code)

                else ->
                    context.getString(R.string.sconn_network_error_unknown)
            }
            onError(message)
        }

        else -> throw UnsupportedOperationException("Occurred Error while checkRegisteredEmail()")
    }
}
