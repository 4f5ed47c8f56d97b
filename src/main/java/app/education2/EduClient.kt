package app.education2

import android.content.Context
import android.util.Base64
import app.braroLia.EduDDayPostRequest
import app.edu.EduSetTargetStudyingTimeRequest
import app.eduapi.EduApiService
import app.apiresult.ApiResultCode
import app.network.NetworkStateTracker
import app.network.api.EduApiClient
import app.network.result.Result
import app.premium2.PremiumCategoryTemplate
import app.text.ServiceConfig
import auth.AuthErrorConsumer
import auth.CallbackAction
import auth.JwtParser
import auth.SignOutConsumer
import auth.UserProfile
import com.amplifyframework.auth.AuthException
import com.amplifyframework.auth.cognito.AWSCognitoAuthSession
import com.amplifyframework.core.Amplify
import com.amplifyframework.core.Consumer
import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetCodeErrorCallback
import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetCodeSentCallback
import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetErrorCallback
import com.belvirix.flexcilnote.derivedproduct.education.ui.ResetSuccessCallback
import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import response.BelvirixSupportedDomain
import response.EduDDayGetResponse
import response.EduElveTiaCategoryResponse
import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Client of the education backend. It keeps the signed-in account (its tokens and email), the
 * school licence it was activated for, and makes the backend and licence-server calls.
 *
 * Calls that need a fresh session take an `isRetry` flag: on HTTP 401 a first call refreshes the
 * Cognito session and repeats itself once with the flag set.
 */
object EduClient {
    private const val PREFS = "flexciledu_pref"
    private const val KEY_AUTH_INFO = "authInfo"
    private const val KEY_ACTIVE_DOMAIN = "activeDomain"

    /** System properties that point each server at another address (a stand-in on this machine). */
    const val EDU_API_URL_PROPERTY = "edu.api.url"
    const val LICENCE_API_URL_PROPERTY = "edu.licence.url"
    const val CONTENT_API_URL_PROPERTY = "edu.content.url"
    private const val EDU_API_URL = "https://api.edu.example/v2/"
    private const val LICENCE_API_URL = "https://api.vpp.example/v2/"

    private val gson = Gson()
    private var authInfo: UserProfile? = null

    /** Connection state of the signed-in account (offline days count against its licence). */
    val cache = NetworkStateTracker()

    /**
     * Base URL of a server: the system property [property] when set, else [defaultUrl].
     */
    fun baseUrl(property: String, defaultUrl: String): String =
        System.getProperty(property)?.takeIf { it.isNotEmpty() } ?: defaultUrl

    /** Drops what is held in memory; with a [context] the stored account is read back at once. */
    fun initialize(context: Context? = null) {
        authInfo = null
        context?.let { loadSettings(it) }
    }

    /** Reads the stored account and its connection state into memory. */
    fun loadSettings(context: Context) {
        loadAuthInfo(context)
        cache.load(context)
    }

    /** The account's connection state, one of the [app.network.SconnState] values. */
    fun getAccountState(context: Context): Int {
        cache.load(context)
        return cache.state()
    }

    fun loadAuthInfo(context: Context): UserProfile? {
        val json = prefs(context).getString(KEY_AUTH_INFO, null)
        authInfo = try {
            json?.let { gson.fromJson(it, UserProfile::class.java) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return authInfo
    }

    fun saveAuthInfo(context: Context, profile: UserProfile) {
        authInfo = profile
        prefs(context).edit().putString(KEY_AUTH_INFO, gson.toJson(profile)).apply()
    }

    /** Forgets the account and its licence activation. */
    @JvmStatic
    fun clearAuthInfo(context: Context) {
        authInfo = null
        prefs(context).edit().remove(KEY_AUTH_INFO).remove(KEY_ACTIVE_DOMAIN).apply()
    }

    /** After the account was deleted: its connection-state file goes too, then the stored account. */
    fun clearAuth(context: Context, email: String?) {
        if (!email.isNullOrEmpty()) {
            val name = Base64.encodeToString(
                String.format("FLXEDU_%s", email).toByteArray(Charsets.UTF_8),
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
            File(context.filesDir, name).delete()
        }
        clearAuthInfo(context)
    }

    /** The id token the backend takes as bearer token; null when nobody is signed in. */
    fun getAuthToken(context: Context): String? = loadAuthInfo(context)?.userId?.takeIf { it.isNotEmpty() }

    fun getToken(context: Context): String? = getAuthToken(context)

    /** Domain of the school licence the account was activated for; null until the licence server accepted it. */
    fun getActivationKey(context: Context): String? {
        val json = prefs(context).getString(KEY_ACTIVE_DOMAIN, null) ?: return null
        return try {
            gson.fromJson(json, BelvirixSupportedDomain::class.java)?.domain
        } catch (e: Exception) {
            null
        }
    }

    /** Folder name for the account's files: its email, URL-safe Base64; "" when signed out. */
    fun getEncodedEmail(context: Context): String {
        val email = loadAuthInfo(context)?.sessionToken ?: return ""
        return Base64.encodeToString(email.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    fun isEduAccount(): Boolean = authInfo?.userId != null

    /** A school student is an account that the backend placed in an organization. */
    fun isSchoolStudent(): Boolean = isEduAccount() && !authInfo?.organization.isNullOrEmpty()

    /** Language tag for Accept-Language: "zh-Hant" with a script, else "en"; null when unset. */
    fun getLocaleTag(): String? {
        val language = Locale.getDefault().language
        if (language.isEmpty()) return null
        val script = Locale.getDefault().script
        return if (script.isNotEmpty()) "$language-$script" else language
    }

    /**
     * Password rules of the account pool: 8 to 256 visible ASCII characters. An empty password
     * counts as valid only with [allowEmpty].
     */
    fun validatePassword(password: String?, allowEmpty: Boolean): EmailCheckResult {
        if (password.isNullOrEmpty()) return if (allowEmpty) EmailCheckResult.VALID else EmailCheckResult.EMPTY
        if (password.any { it < '!' || it > '~' }) return EmailCheckResult.INCLUDE_INVALID_CHAR
        if (password.length < 8 || password.length > 256) return EmailCheckResult.INVALID_LENGTH
        return EmailCheckResult.VALID
    }

    /**
     * Fetches the Cognito session and stores its tokens with the account, then reports true.
     * Without a signed-in session the failure goes to [errCallback].
     */
    fun refreshAuthSession(
        context: Context,
        callback: (Boolean) -> Unit,
        errCallback: (String, Int) -> Unit
    ) {
        try {
            Amplify.Auth.fetchAuthSession(
                Consumer { session ->
                    val tokens = (session as? AWSCognitoAuthSession)?.userPoolTokensResult?.value
                    val idToken = tokens?.idToken
                    if (!session.isSignedIn || idToken == null) {
                        fetchSconnAuthSessionTask(context, errCallback)
                        return@Consumer
                    }
                    val profile = loadAuthInfo(context) ?: UserProfile()
                    profile.userId = idToken
                    profile.email = tokens.accessToken
                    profile.refreshToken = tokens.refreshToken
                    profile.session = try {
                        JwtParser.decode(idToken)
                    } catch (e: Exception) {
                        profile.session
                    }
                    saveAuthInfo(context, profile)
                    callback(true)
                },
                Consumer { e: AuthException -> errCallback(e.message ?: "", ApiResultCode.API_RESULT_FAILED.value) }
            )
        } catch (e: IllegalStateException) {
            // Amplify not configured: there is no session to refresh.
            fetchSconnAuthSessionTask(context, errCallback)
        }
    }

    /**
     * [refreshAuthSession], then the account from the licence server, whose organization and level
     * are stored with the profile as the login wizard stores them. Reports true only once the
     * profile holds a level; a refused request or an answer without a level goes to [errCallback].
     * The account's answer is reported on the main thread.
     */
    fun refreshAccount(context: Context, callback: (Boolean) -> Unit, errCallback: (String, Int) -> Unit) {
        val failed = ApiResultCode.API_RESULT_FAILED.value
        refreshAuthSession(context, {
            val profile = loadAuthInfo(context)
            val token = profile?.email
            CoroutineScope(Dispatchers.Main).launch {
                if (profile == null || token == null) return@launch errCallback("authInfo is null", failed)
                UserAccountSuspendLambda(context, token, { errCallback(it, failed) }, errCallback) { res ->
                    // The wizard takes a message of "Error" as a failed answer.
                    if (res.message == "Error" || res.level == null) return@UserAccountSuspendLambda errCallback(res.message ?: "", failed)
                    profile.organization = res.organization
                    profile.level = res.level
                    saveAuthInfo(context, profile)
                    callback(true)
                }
            }
        }, errCallback)
    }

    /**
     * Refreshes the session while online. [onTokenUpdated] gets a changed id token;
     * [onLimitUpdated] gets true when the licence server no longer accepts the account's school.
     */
    fun refreshToken(
        context: Context,
        token: String,
        onRefreshed: (Boolean) -> Unit,
        onTokenUpdated: (String) -> Unit,
        onLimitUpdated: (Boolean) -> Unit
    ) {
        refreshAuthSession(context, {
            val newToken = getAuthToken(context)
            if (newToken != null && newToken != token) onTokenUpdated(newToken)
            loadAuthInfo(context)?.let { profile ->
                updateActiveDomainInfo(context, profile, { domain, _ -> onLimitUpdated(domain == null) }, {}, { _, _ -> })
            }
            onRefreshed(true)
        }, { _, _ -> onRefreshed(false) })
    }

    /**
     * Asks the licence server for the school licence of the account's email domain. An accepted
     * domain is stored as the activation; a refusal removes it and reports a null domain.
     */
    fun updateActiveDomainInfo(
        context: Context,
        profile: UserProfile,
        onResult: (BelvirixSupportedDomain?, Boolean) -> Unit,
        onMessage: (String) -> Unit,
        onError: (String, Int) -> Unit
    ) {
        val email = profile.sessionToken
        val token = profile.userId
        if (email == null || token == null) {
            onMessage("authInfo is null")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                checkDomain(context, email, token, onResult, onMessage, onError)
            } catch (e: Exception) {
                onError(e.message ?: "", 0)
            }
        }
    }

    private suspend fun checkDomain(
        context: Context,
        email: String,
        token: String,
        onResult: (BelvirixSupportedDomain?, Boolean) -> Unit,
        onMessage: (String) -> Unit,
        onError: (String, Int) -> Unit
    ) {
        when (val result = licenceApi(token).getSupportedDomain(email.substringAfter('@'))) {
            is Result.Success -> {
                prefs(context).edit().putString(KEY_ACTIVE_DOMAIN, gson.toJson(result.body)).apply()
                onResult(result.body, true)
            }
            is Result.ApiError -> {
                prefs(context).edit().remove(KEY_ACTIVE_DOMAIN).apply()
                if (result.code in 500..599) onMessage(apiErrorMessage(context, result.code))
                onResult(null, false)
            }
            is Result.NetworkError -> onError(networkErrorMessage(context, result.exception), 609)
        }
    }

    /**
     * Whether [email] has an account ([callback] first flag) and whether its domain lacks a school
     * licence (second flag). An error answer goes to [failCallback], a failed connection to
     * [exceptionCallback].
     */
    suspend fun checkRegisteredEmail2(
        context: Context,
        email: String,
        failCallback: (String) -> Unit,
        exceptionCallback: (String) -> Unit,
        callback: (Boolean, Boolean) -> Unit
    ) {
        val exist = when (val result = eduApi(null).isExistEmail(email)) {
            is Result.Success -> result.body
            is Result.ApiError -> return failCallback(result.errorMessage ?: apiErrorMessage(context, result.code))
            is Result.NetworkError -> return exceptionCallback(networkErrorMessage(context, result.exception))
        }
        val unsupportedDomain = when (val domain = licenceApi(null).getSupportedDomain(email.substringAfter('@'))) {
            is Result.Success -> false
            is Result.ApiError -> true
            is Result.NetworkError -> return exceptionCallback(networkErrorMessage(context, domain.exception))
        }
        callback(exist.isExist, unsupportedDomain)
    }

    /**
     * Changes the password of the signed-in email account: refreshes the session, updates the
     * password and signs in again with the new one.
     */
    fun verifyCurrentEmail(
        context: Context,
        oldPassword: String,
        newPassword: String,
        onResult: (Boolean) -> Unit,
        onError: (String, Int) -> Unit
    ) {
        val email = loadAuthInfo(context)?.sessionToken ?: return onError("authInfo is null", 0)
        refreshAuthSession(
            context,
            UpdatePasswordAction(oldPassword, newPassword, email, onResult, context, onError),
            ErrorCodeForwarder(onError)
        )
    }

    /** Sends a reset code to [email] (the code is mailed by the account service). */
    fun resetPassword(context: Context, email: String, onSent: ResetCodeSentCallback, onError: ResetCodeErrorCallback) {
        Amplify.Auth.resetPassword(
            email,
            Consumer { TrueResultCallback(onSent).invoke() },
            AuthErrorConsumer(0, ErrorMessageForwarder(onError))
        )
    }

    fun confirmResetPassword(
        context: Context,
        email: String,
        newPassword: String,
        code: String,
        onSuccess: ResetSuccessCallback,
        onError: ResetErrorCallback
    ) {
        Amplify.Auth.confirmResetPassword(
            email,
            newPassword,
            code,
            CallbackAction(0, ConfirmTrueAction(onSuccess)),
            AuthErrorConsumer(1, ErrorMessageCallback(onError))
        )
    }

    /** Signs out of the account service; the stored account is cleared either way. */
    fun signOut(context: Context, onSuccess: () -> Unit = {}, onError: (String) -> Unit = {}) {
        try {
            Amplify.Auth.signOut(SignOutConsumer(LogoutHandler(context, onSuccess), SignOutHandler(context, {}, onError)))
        } catch (e: IllegalStateException) {
            SignOutHandler(context, {}, onError).invoke(e.message ?: "Sign out Failed")
        }
    }

    suspend fun getDDayInfo(
        context: Context,
        onSuccess: (EduDDayGetResponse) -> Unit,
        onError: (String) -> Unit,
        onFailure: (String) -> Unit,
        isRetry: Boolean
    ) {
        val token = getAuthToken(context) ?: return onError(context.getString(R.string.msg_sconn_failed_fetchauthsession))
        when (val result = eduApi(token).getDDayInfo()) {
            is Result.Success -> onSuccess(result.body)
            is Result.ApiError -> if (result.code == 401 && !isRetry) {
                refreshAuthSession(context, SessionCheckSuccessHandler(context, onSuccess, onError, onFailure), SessionCheckErrorHandler(onError))
            } else {
                onError(apiErrorMessage(context, result.code))
            }
            is Result.NetworkError -> onFailure(networkErrorMessage(context, result.exception))
        }
    }

    suspend fun setDDayInfo(
        context: Context,
        request: EduDDayPostRequest,
        onResult: (Boolean) -> Unit,
        onError: (String) -> Unit,
        onFailure: (String) -> Unit,
        isRetry: Boolean = false
    ) {
        val token = getAuthToken(context) ?: return onError(context.getString(R.string.msg_sconn_failed_fetchauthsession))
        when (val result = eduApi(token).setDDayInfo(request)) {
            is Result.Success -> onResult(true)
            is Result.ApiError -> if (result.code == 401 && !isRetry) {
                refreshAuthSession(context, EmailCheckSuccessHandler(context, request, onResult, onError, onFailure), EmailCheckErrorHandler(onError))
            } else {
                onError(apiErrorMessage(context, result.code))
            }
            is Result.NetworkError -> onFailure(networkErrorMessage(context, result.exception))
        }
    }

    /** Sets the target studying time in seconds for the coming day. */
    suspend fun setTargetStudyingTimePost(
        context: Context,
        sec: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onFailure: (String) -> Unit,
        isRetry: Boolean = false
    ) {
        val token = getAuthToken(context) ?: return onError(context.getString(R.string.msg_sconn_failed_fetchauthsession))
        when (val result = eduApi(token).postTargetStudyingTime(EduSetTargetStudyingTimeRequest(sec))) {
            is Result.Success -> onSuccess()
            is Result.ApiError -> if (result.code == 401 && !isRetry) {
                refreshAuthSession(context, ProfileUpdateSuccessHandler(context, sec, onSuccess, onError, onFailure), ProfileUpdateErrorHandler(onError))
            } else {
                onError(apiErrorMessage(context, result.code))
            }
            is Result.NetworkError -> onFailure(networkErrorMessage(context, result.exception))
        }
    }

    /** Changes today's target studying time in seconds. */
    suspend fun setTargetStudyingTimePut(
        context: Context,
        sec: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onFailure: (String) -> Unit,
        isRetry: Boolean = false
    ) {
        val token = getAuthToken(context) ?: return onError(context.getString(R.string.msg_sconn_failed_fetchauthsession))
        when (val result = eduApi(token).putTargetStudyingTime(EduSetTargetStudyingTimeRequest(sec))) {
            is Result.Success -> onSuccess()
            is Result.ApiError -> if (result.code == 401 && !isRetry) {
                refreshAuthSession(context, ProfileSyncSuccessHandler(context, sec, onSuccess, onError, onFailure), ProfileSyncErrorHandler(onError))
            } else {
                onError(apiErrorMessage(context, result.code))
            }
            is Result.NetworkError -> onFailure(networkErrorMessage(context, result.exception))
        }
    }

    suspend fun putTomorrowTargetStudyTime(
        context: Context, sec: Int, onSuccess: () -> Unit, onError: (String) -> Unit, onFailure: (String) -> Unit,
        isRetry: Boolean = false
    ) = setTargetStudyingTimePost(context, sec, onSuccess, onError, onFailure, isRetry)

    suspend fun putTargetStudyTime(
        context: Context, sec: Int, onSuccess: () -> Unit, onError: (String) -> Unit, onFailure: (String) -> Unit,
        isRetry: Boolean = false
    ) = setTargetStudyingTimePut(context, sec, onSuccess, onError, onFailure, isRetry)

    suspend fun getElveTiaCategory(
        context: Context,
        onSuccess: (EduElveTiaCategoryResponse) -> Unit,
        onError: (String) -> Unit,
        onFailure: (String) -> Unit,
        isRetry: Boolean = false
    ) {
        val token = getAuthToken(context) ?: return onError(context.getString(R.string.msg_sconn_failed_fetchauthsession))
        when (val result = eduApi(token, getLocaleTag()).getElveTiaCategory()) {
            is Result.Success -> onSuccess(result.body)
            is Result.ApiError -> if (result.code == 401 && !isRetry) {
                refreshAuthSession(context, EduLoginSuccessHandler(context, onSuccess, onError, onFailure), EduLoginErrorHandler(onError))
            } else {
                onError(apiErrorMessage(context, result.code))
            }
            is Result.NetworkError -> onFailure(networkErrorMessage(context, result.exception))
        }
    }

    /** Fetches the premium template categories the account may use. */
    suspend fun fetchUserInfo(
        context: Context,
        onSuccess: (PremiumCategoryTemplate) -> Unit,
        onError: (String) -> Unit,
        onFailure: (String) -> Unit
    ) {
        val token = getAuthToken(context) ?: return onError(context.getString(R.string.msg_sconn_failed_fetchauthsession))
        when (val result = eduApi(token, getLocaleTag()).getCategoryTemplate()) {
            is Result.Success -> onSuccess(result.body)
            is Result.ApiError -> onError(apiErrorMessage(context, result.code))
            is Result.NetworkError -> onFailure(networkErrorMessage(context, result.exception))
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun eduApi(token: String?, locale: String? = null): EduApiService =
        api(baseUrl(EDU_API_URL_PROPERTY, EDU_API_URL), token, locale)

    private fun licenceApi(token: String?): EduApiService =
        api(baseUrl(LICENCE_API_URL_PROPERTY, LICENCE_API_URL), token, null)

    private fun api(url: String, token: String?, locale: String?): EduApiService {
        val config = ServiceConfig(false)
        config.baseUrl = url
        if (token != null) config.interceptors.add(EduApiClient.AuthInterceptor(token, locale))
        return EduApiClient.create(config)
    }

    private fun apiErrorMessage(context: Context, code: Int): String = when (code) {
        in 400..499 -> context.getString(R.string.sconn_api_request_failed, code)
        in 500..599 -> context.getString(R.string.sconn_api_server_error, code)
        else -> context.getString(R.string.sconn_network_error_unknown)
    }

    private fun networkErrorMessage(context: Context, e: Throwable): String = when (e) {
        is UnknownHostException -> context.getString(R.string.err_failed_connect_network)
        is SocketTimeoutException -> context.getString(R.string.sconn_network_error_server_timeout)
        is SSLHandshakeException -> context.getString(R.string.err_network_ssl_handshake_invalidtime)
        else -> e.message ?: context.getString(R.string.sconn_network_error_unknown)
    }
}
