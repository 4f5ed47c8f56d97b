/*
 * Holds one account's OAuth tokens and the access token's absolute expiry time, serialized by Gson
 * under the SerializedName keys that stored JSON depends on. Setters are private, so state changes
 * only through clear, updateFromRefresh and updateFromSignIn. hasTokens needs both tokens, and
 * isAccessTokenValid checks the remaining lifetime against a floor.
 */
package gdrive.auth

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class TokenInfo {
    @Expose @SerializedName("accessToken") var accessToken: String? = null
        private set
    @Expose @SerializedName("refreshToken") var refreshToken: String? = null
        private set
    /**
     * Stored JSON uses this exact key; changing it would drop the email from files already
     * written.
     */
    @Expose @SerializedName("emainId") var emailId: String? = null
        private set

    /**
     * Epoch milliseconds, computed when the token was received.
     */
    @Expose @SerializedName("accessTokenExpirationTime") private var accessTokenExpirationTime: Long? = null
    @Expose @SerializedName("idToken") private var idToken: String? = null
    @Expose @SerializedName("tokenType") private var tokenType: String? = null
    @Expose @SerializedName("scope") private var scope: String? = null

    fun clear() {
        accessToken = null
        refreshToken = null
        emailId = null
        idToken = null
        tokenType = null
        scope = null
        accessTokenExpirationTime = null
    }

    fun hasTokens(): Boolean = accessToken != null && refreshToken != null

    /**
     * The threshold is at least 60000 ms. For example, with minValidityMillis 30000 a token 90000
     * ms from expiry passes and one 45000 ms away fails. A null expiry becomes -9999 and always
     * fails.
     */
    fun isAccessTokenValid(minValidityMillis: Long): Boolean =
        if (!hasTokens()) false
        else (accessTokenExpirationTime?.minus(System.currentTimeMillis()) ?: -9999L) >= maxOf(60 * 1000L, minValidityMillis)

    /**
     * Leaves refreshToken and emailId untouched and replaces scope and tokenType only when
     * present. Any exception returns false, but fields assigned before it keep their new values.
     */
    fun updateFromRefresh(tokenResponse: RefreshTokenResponse): Boolean =
        try {
            accessToken = tokenResponse.accessToken.toCharArray().concatToString()
            idToken = tokenResponse.idToken.toCharArray().concatToString()
            // expiresIn is in seconds; 3600 gives now plus 3600000 ms.
            accessTokenExpirationTime = System.currentTimeMillis() + tokenResponse.expiresIn * 1000
            tokenResponse.scope?.let { scope = it.toCharArray().concatToString() }
            tokenResponse.tokenType?.let { tokenType = it.toCharArray().concatToString() }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    /** Takes the tokens a Google sign-in with Drive access granted, replacing any held before. */
    fun updateFromSignIn(emailId: String, accessToken: String, refreshToken: String, expiresInSeconds: Long, scope: String?) {
        // Clearing first keeps an idToken from an earlier refresh from surviving. tokenType is
        // fixed to Bearer.
        clear()
        this.emailId = emailId
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        this.scope = scope
        tokenType = "Bearer"
        accessTokenExpirationTime = System.currentTimeMillis() + expiresInSeconds * 1000
    }
}
