/*
 * Keeps the Google Drive OAuth tokens of one account, stores them as JSON through SecureFileStore,
 * and gives callers an access token that stays valid long enough, refreshing it at the Drive token
 * endpoint when needed. All state is in tokenInfo and the initialized flag. fetchAuthSession loads
 * storage on first use, then reports reauthorization, returns the held token or refreshes it. A
 * refreshed token is saved before it is handed on. Callbacks run on an IO-dispatcher coroutine,
 * not on the caller's thread.
 */
package gdrive.auth

import android.content.Context
import android.util.Log
import app.download.DriveApiFactory
import app.text.ServiceConfig as ApiConfig
import app.network.result.Result
import auth.google.GoogleAuthConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import geometry.SecureFileStore
import java.io.StringWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CloudSyncManager {
    private var tokenInfo = TokenInfo()
    /**
     * Set only by a successful load or by onSignedIn. Until then isSignedIn and
     * needsReauthorization both return false, and saveTokenInfo writes nothing.
     */
    private var initialized = false

    fun isSignedIn(): Boolean = if (!initialized) false else tokenInfo.hasTokens()
    fun needsReauthorization(): Boolean = if (!initialized) false else !tokenInfo.hasTokens()
    /**
     * Does not check initialized, so it returns null before the first load.
     */
    fun getEmailId(): String? = tokenInfo.emailId

    /**
     * Each path ends in exactly one of the three callbacks. minValidityMillis is raised to at
     * least 60000 by isAccessTokenValid. For example, with 30000 and a token expiring in 45 s, the
     * token is refreshed rather than returned.
     */
    fun fetchAuthSession(
        context: Context,
        minValidityMillis: Long,
        onSuccess: (String) -> Unit,
        onError: (Int, String) -> Unit,
        onNeedReauthorize: () -> Unit
    ) {
        // A TokenInfo without an access token maps to reauthorization rather than to a success
        // with no token.
        val dispatch: (TokenInfo) -> Unit = { info ->
            val token = info.accessToken
            if (token == null) onNeedReauthorize() else onSuccess.invoke(token)
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Storage is read only once; later calls use the in-memory tokens.
            if (!initialized) loadTokenInfo(context)
            if (!tokenInfo.hasTokens()) { onNeedReauthorize(); return@launch }
            if (tokenInfo.isAccessTokenValid(minValidityMillis)) { dispatch(tokenInfo); return@launch }
            val rt = tokenInfo.refreshToken ?: run { onNeedReauthorize(); return@launch }
            Log.d("okhttp GDRIVE", "notesapp refresh token gdrive api")
            val tokenOrReauth: (TokenInfo) -> Unit = { t -> dispatch(t) }
            // -1404 means the refresh token itself was rejected
            val dispatchError: (Int, String) -> Unit = { code, body ->
                if (code == -1404) onNeedReauthorize() else onError(code, body)
            }
            CoroutineScope(Dispatchers.IO).launch {
                // Sends an OAuth 2.0 refresh_token grant as a JSON body, with the configured
                // client id and scopes.
                val result = DriveApiFactory.createDriveApi(
                    ApiConfig(false).apply { baseUrl = DriveApiFactory.driveBaseUrl() }
                ).requestToken(JsonObject().apply {
                    addProperty("client_id", GoogleAuthConfig.clientId)
                    addProperty("grant_type", "refresh_token")
                    addProperty("refresh_token", rt)
                    addProperty("scope", GoogleAuthConfig.scopes)
                })
                when (result) {
                    is Result.Success -> {
                        result.body?.let { tr ->
                            val ti = try {
                                // updateFromRefresh keeps the refresh token and email. A false
                                // return and a thrown exception both end in error -90, which is
                                // not -1404 and so goes to onError.
                                if (tokenInfo.updateFromRefresh(tr)) { saveTokenInfo(context); tokenInfo } else null
                            } catch (e: Exception) {
                                e.printStackTrace(); null
                            }
                            if (ti != null) tokenOrReauth(ti)
                            else dispatchError(-90, "token refresh failed(-90)")
                        } ?: dispatchError(-90, "token refresh failed(-90)")
                    }
                    is Result.ApiError -> {
                        val msg = result.errorMessage
                        // HTTP 400, or an invalid_scope or invalid_grant message, counts as a
                        // rejected refresh token and so leads to onNeedReauthorize. Otherwise a
                        // 401 with message m gives onError(-901,
                        // "(-901)GDRVAPI(401:refreshToken:m)").
                        if (result.code == 400 || msg?.contains("invalid_scope") == true || msg?.contains("invalid_grant") == true) {
                            dispatchError(-1404, formatError(-901, "refreshToken"))
                        } else {
                            dispatchError(-901, formatError(-901, "${result.code}:refreshToken:${msg ?: "null"}"))
                        }
                    }
                    is Result.NetworkError -> dispatchError(-404, formatError(-404, "refreshToken"))
                    else -> dispatchError(-99, formatError(-99, "refreshToken"))
                }
            }
        }
    }

    /**
     * Tries the encrypted store first. If that returns null or fails to parse, it reads the
     * app-private file with the same name. Any failure is swallowed, and initialized then stays
     * false.
     */
    fun loadTokenInfo(context: Context) {
        // The same key is built in clearTokens and saveTokenInfo; all three must match.
        val cacheKey = String.format("%slau%sfov%d", "gg", "thin", 1)
        try {
            SecureFileStore.readEncryptedFile(context, cacheKey)?.let {
                tokenInfo = GsonBuilder().create().fromJson(it, TokenInfo::class.java)!!
                initialized = true; return
            }
        } catch (_: Exception) { /* fall back to the private file */ }
        try {
            context.openFileInput(cacheKey)?.use { stream ->
                tokenInfo = GsonBuilder().create().fromJson(String(stream.readBytes()), TokenInfo::class.java)!!
                initialized = true
                // Rewrites tokens read from the private file into the encrypted store.
                saveTokenInfo(context)
            }
        } catch (_: Exception) { }
    }

    /**
     * Keeps the tokens a Google sign-in granted in the store loadTokenInfo reads, so the
     * account counts as signed in from now on, also after a restart.
     */
    fun onSignedIn(context: Context, emailId: String, accessToken: String, refreshToken: String, expiresInSeconds: Long, scope: String?) {
        tokenInfo.updateFromSignIn(emailId, accessToken, refreshToken, expiresInSeconds, scope)
        // Must be set before saveTokenInfo, which skips the write while initialized is false.
        initialized = true
        saveTokenInfo(context)
    }

    /** Forgets the tokens in memory and in storage; the account must sign in again. */
    fun clearTokens(context: Context) {
        // initialized is left as it was, so after clearing, a loaded manager reports
        // needsReauthorization as true.
        tokenInfo.clear()
        context.deleteFile(String.format("%slau%sfov%d", "gg", "thin", 1))
    }

    fun saveTokenInfo(context: Context) {
        if (!initialized) return
        val writer = StringWriter()
        GsonBuilder().create().toJson(tokenInfo, writer)
        writer.flush(); writer.close()
        val json = writer.toString()
        // Writes only when Gson produced some JSON.
        if (json.isNotEmpty()) SecureFileStore.writeEncryptedFile(
            context, String.format("%slau%sfov%d", "gg", "thin", 1), json
        )
    }
}
