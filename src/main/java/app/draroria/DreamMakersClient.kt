/*
 * Runs the app's login and course requests against the study server through ApiClients and reports
 * every outcome to a ResultCallback. login exchanges username and password for tokens and hands a
 * new AuthInfo to AuthTimeStore.setAuthInfo. Later calls read the AuthInfo JSON back from the
 * private file "DraroRiaTime" and send the decrypted access token. When getMyCourseList2 sees a
 * token error, it calls updateAccessToken2 with a CourseListCallback around the caller's callback.
 * After a successful refresh, that wrapper runs the course request again. HTTP failures become
 * localized strings: 4xx and 5xx ranges get separate messages, and network exceptions go through
 * getErrorMessage.
 */
package app.draroria

import android.content.Context
import android.util.Log
import app.auth.AuthTimeStore
import app.control.CryptoUtil
import app.control.ViewMetrics
import app.errors.ErrorCode
import app.network.result.Result
import app.text.ApiClients
import app.text.FormatStrings
import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object DreamMakersClient {
    /** System property naming the courses site's base URL (read through EduClient.baseUrl). */
    const val COURSES_API_URL_PROPERTY = "courses.api.url"

    // Retries the course list request once the access token has been refreshed
    internal class CourseListCallback(
        private val callback: ResultCallback,
        private val message: String?,
        private val context: Context
    ) : ResultCallback {
        override fun onFinished() {
            callback.onFinished()
        }

        /**
         * A null message is replaced with a fixed fallback text, so the caller always gets a
         * string.
         */
        override fun onError(message: String?) {
            callback.onError(message ?: "error : Failed getMyCourseList")
        }

        override fun onSuccess(result: Any) {
            // updateAccessToken2 reports refresh results as onSuccess(true) or onSuccess(false);
            // any non-Boolean result would throw ClassCastException here.
            val required = result as Boolean

            if (required) {
                // getMyCourseList2 is a suspend function, so the retry runs in a new IO coroutine.
                // It gets the caller's original callback, so the caller receives the second
                // attempt's outcome directly.
                CoroutineScope(Dispatchers.IO).launch {
                    getMyCourseList2(context, callback)
                }
            } else {
                // A refresh that returned false reports the course-list error that started the
                // refresh.
                callback.onError(message.toString())
            }
        }
    }

    /**
     * Returns the decrypted access token, or null when the file is missing or unparsable. A
     * failure in CryptoUtil.initialize is only logged, and reading continues.
     */
    fun getAccessToken(context: Context): String? {
        try {
            CryptoUtil.initialize(context)
        } catch (e: Exception) {
            Log.w("PRI", "GAT : Failed")
        }

        val at = try {
            // openFileInput throws when the file does not exist; the catch below turns that, or
            // bad JSON, into null.
            context.openFileInput("DraroRiaTime")?.let {
                val byeArr = it.readBytes()
                val j = String(byeArr)
                com.google.gson.GsonBuilder().create().fromJson(j, AuthInfo::class.java)
            }
        } catch (e: Exception) {
            null
        }

        if (at != null) {
            return CryptoUtil.decrypt(at.encryptedAccessToken)
        }

        return null
    }

    /**
     * Maps an exception to user text: UnknownHostException and SocketTimeoutException get fixed
     * strings, and anything else uses its own message or a generic one.
     */
    fun getErrorMessage(context: Context, throwable: Throwable): String {
        return when (throwable) {
            is UnknownHostException -> {
                context.getString(R.string.err_failed_connect_network_dmc)
            }

            is SocketTimeoutException -> {
                context.getString(R.string.dmc_network_error_server_timeout)
            }

            else -> {
                throwable.message ?: context.getString(R.string.dmc_network_error_unknown)
            }
        }
    }

    suspend fun login(context: Context, username: String, pass: String, callback: ResultCallback) {
        val params = mapOf(
            "username" to username,
            "password" to pass,
            "client_id" to FormatStrings.buildFirstLabel(),
            "client_secret" to FormatStrings.buildSecondLabel(),
            "grant_type" to ApiClients.GrantType.PASSWORD.type
        )

        when (val result = ApiClients.studyService.requestToken(params)) {
            is Result.Success -> {
                val body = result.body
                body?.let {
                    try {
                        // Success is reported only when setAuthInfo returns true. Exceptions from
                        // building AuthInfo or storing it are reported through onError below.
                        if (AuthTimeStore.setAuthInfo(context, AuthInfo(it))) {
                            callback.onSuccess(true)
                        }
                    } catch (t: Throwable) {
                        callback.onError(t.message ?: "Occurred unexpected error in setAuthInfo().")
                    }
                } ?: callback.onError("body is empty")
            }

            is Result.ApiError -> {
                val code = result.code
                var errorMsg = result.errorMessage
                // For 4xx codes the error body is parsed as an ErrorResponse JSON object. A body
                // that is not valid JSON makes fromJson throw out of login.
                when (code) {
                    in 400..499 -> {
                        val errorBody = errorMsg?.let {
                            Gson().fromJson(it, ErrorResponse::class.java)
                        }

                        // Only a 401 whose error starts with invalid_grant and whose description
                        // names a bad username/password pair gets the credential message. The
                        // compact-layout check picks the mobile wording. Any other 4xx, such as
                        // 403, gets dmc_api_request_failed with the code.
                        val errorText = if (code == 401) {
                            if (errorBody?.error?.startsWith("invalid_grant") == true &&
                                errorBody.errorDescription?.startsWith("Invalid username and password combination") == true
                            ) {
                                context.getString(
                                    if (ViewMetrics.isCompactLayout()) {
                                        R.string.dmc_msg_login_fail_error_for_mobile
                                    } else {
                                        R.string.dmc_msg_login_fail_error
                                    }
                                )
                            } else {
                                context.getString(R.string.dmc_api_request_failed,
                                    code)
                            }
                        } else {
                            context.getString(R.string.dmc_api_request_failed, code)
                        }
                        callback.onError(errorText)
                    }

                    in 500..599 -> {
                        callback.onError(context.getString(R.string.dmc_api_server_error, code))
                    }

                    else -> {
                        // Codes outside 400–599, such as 302, report the raw error message, or the
                        // unknown-error string when it is null.
                        errorMsg = errorMsg
                            ?: context.getString(R.string.dmc_network_error_unknown)
                        callback.onError(errorMsg)
                    }
                }
            }

            is Result.NetworkError -> {
                val message = getErrorMessage(context, result.exception)
                callback.onError(message)
            }

            else -> throw UnsupportedOperationException("Occurred Error while doLogin()")
        }
    }

    // Refreshes the access token and retries when the server reports an existing or expired token
    suspend fun getMyCourseList2(context: Context, callback: ResultCallback) {
        // A missing token throws to the caller instead of reaching the callback, so callers must
        // catch it.
        val userInfo = getAccessToken(context) ?: throw IllegalStateException("UserInfo is null")

        val params = mapOf("access_token" to userInfo)

        when (val result = ApiClients.courseListService.getMyCourses(params)) {
            is Result.Success -> {
                val body = result.body
                body?.let {
                    callback.onSuccess(it)
                } ?: callback.onError("body is empty")
            }

            is Result.ApiError -> {
                val code = result.code
                // The code is appended to the message: "Forbidden" with 403 gives "Forbidden
                // [403]", and a null message gives "null [403]".
                val errorMessage = result.errorMessage + " [$code]"
                callback.onError(errorMessage)
            }

            is Result.NetworkError -> {
                val t = result.exception
                val message = t.message
                // Token problems arrive as a NetworkError wrapping an IllegalStateException. The
                // check is a substring match for either ErrorCode's numeric value anywhere in the
                // message.
                if (t is IllegalStateException && !message.isNullOrEmpty() &&
                    (message.contains(ErrorCode.DMC_EXIST_TOKEN.value.toString())
                            || message.contains(ErrorCode.DMC_EXPIRED_ACCESS_TOKEN.value.toString()))
                ) {
                    // The wrapper keeps this message so a failed refresh can report the original
                    // error.
                    val callback2 = CourseListCallback(callback, message, context)
                    updateAccessToken2(context, callback2)
                } else {
                    val errMessage = getErrorMessage(context, t)
                    callback.onError(errMessage)
                }
            }

            else -> throw UnsupportedOperationException("Occurred Error while getMyCourseList()")
        }
    }

    /**
     * Loads the stored AuthInfo from the same file, and throws IllegalStateException when it
     * cannot be read or parsed.
     */
    suspend fun updateAccessToken2(context: Context, callback: ResultCallback) {
        val authInfo = try {
            context.openFileInput("DraroRiaTime")?.let { fileInput ->
                val bArr = fileInput.readBytes()
                val json = String(bArr)
                com.google.gson.GsonBuilder().create().fromJson(json, AuthInfo::class.java)
            }
        } catch (e: Exception) {
            null
        } ?: throw IllegalStateException("authInfo is empty")

        // The value sent as refresh_token is the output of CryptoUtil.decrypt, despite the
        // variable's name.
        val encryptedRefreshToken = CryptoUtil.decrypt(authInfo.encryptedRefreshToken)

        val params = mapOf(
            "client_id" to FormatStrings.buildFirstLabel(),
            "client_secret" to FormatStrings.buildSecondLabel(),
            "grant_type" to ApiClients.GrantType.REFRESH_TOKEN.type,
            "refresh_token" to encryptedRefreshToken
        )

        when (val result = ApiClients.studyService.requestToken(params)) {
            is Result.Success -> {
                val body = result.body
                body?.let {
                    try {
                        // The Boolean from setAuthInfo is ignored here, so success is reported
                        // whenever no exception occurs.
                        AuthTimeStore.setAuthInfo(context, AuthInfo(it))
                        callback.onSuccess(true)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        // Failures on the success path are reported as onSuccess(false), which
                        // CourseListCallback treats as "do not retry".
                        callback.onSuccess(false)
                    }
                } ?: callback.onSuccess(false)
            }

            is Result.ApiError -> {
                val code = result.code
                when (code) {
                    in 400..499 -> {
                        val errorMessage = result.errorMessage
                        errorMessage?.let {
                            val t = Gson().fromJson(it, ErrorResponse::class.java)

                            // A 400 invalid_grant with an "Invalid refresh token" description ends
                            // with onFinished and no error. CourseListCallback passes that
                            // straight on to the caller.
                            if (code == 400 &&
                                t?.error?.startsWith("invalid_grant") == true
                                && t.errorDescription?.startsWith("Invalid refresh token") == true
                            ) {
                                callback.onFinished()
                            } else {
                                val message =
                                    context.getString(R.string.dmc_api_request_failed, code)
                                callback.onError(message)
                            }
                        } ?: callback.onError(
                            context.getString(R.string.dmc_api_request_failed,
                                code)
                        )
                    }

                    in 500..599 -> {
                        callback.onError(context.getString(R.string.dmc_api_server_error, code))
                    }

                    else -> {
                        // Codes outside 400–599 get only the generic unknown-error string, not the
                        // server's message.
                        callback.onError(context.getString(R.string.dmc_network_error_unknown))
                    }
                }
            }

            is Result.NetworkError -> {
                val message = getErrorMessage(context, result.exception)
                callback.onError(message)
            }

            else -> callback.onError("Occurred Error while updateAccessToken()")
        }
    }

    /**
     * Sends the access token and the given file value to getDownloadInfo and reports body.result,
     * or false when the body is null. A missing token throws before any request.
     */
    suspend fun uploadFile(context: Context, callback: ResultCallback, file: String) {
        val userInfo = getAccessToken(context) ?: throw IllegalStateException("UserInfo is null")

        val params = mapOf(
            "access_token" to userInfo,
            "file" to file
        )

        when (val result = ApiClients.studyService.getDownloadInfo(params)) {
            is Result.Success -> {
                val body = result.body
                if (body != null) {
                    callback.onSuccess(body.result)
                } else {
                    callback.onSuccess(false)
                }
            }

            is Result.ApiError -> {
                val code = result.code
                when (code) {
                    in 400..499 -> {
                        callback.onError(context.getString(R.string.dmc_api_request_failed, code))
                    }

                    in 500..599 -> {
                        callback.onError(context.getString(R.string.dmc_api_server_error, code))
                    }

                    else -> {
                        callback.onError(context.getString(R.string.dmc_network_error_unknown))
                    }
                }
            }

            is Result.NetworkError -> {
                val message = getErrorMessage(context, result.exception)
                callback.onError(message)
            }

            else -> callback.onError("Occurred Error while updateAccessToken()")
        }
    }
}
