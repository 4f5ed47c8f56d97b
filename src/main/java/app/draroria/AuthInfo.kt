/*
 * Holds the token pair from an authorize response, each passed through CryptoUtil.encrypt, plus
 * timing fields, with Gson names so the object can be stored and read back as JSON.
 */
package app.draroria

import app.control.CryptoUtil
import app.dmc.AuthorizeResponse
import com.google.gson.annotations.SerializedName

class AuthInfo(authResponse: AuthorizeResponse) {
    @SerializedName("encrypted_access_token")
    var encryptedAccessToken = ""
        private set

    @SerializedName("encrypted_refresh_token")
    var encryptedRefreshToken = ""
        private set

    @SerializedName("auth_start_time")
    private var authStartTime = 0L

    @SerializedName("expires_in")
    private var expiresIn = 0L

    @SerializedName("local_expiring_time")
    private var localExpiringTime = 0L

    init {
        encryptedAccessToken = ""
        encryptedRefreshToken = ""

        // Start time is wall-clock epoch milliseconds, while expiresIn keeps the server's number
        // as given.
        authStartTime = System.currentTimeMillis()
        expiresIn = authResponse.expiresIn.toLong()
        encryptedAccessToken = CryptoUtil.encrypt(authResponse.accessToken)
        encryptedRefreshToken = CryptoUtil.encrypt(authResponse.refreshToken)
    }

    fun updateLocalExpiringTime() {
        val nowTime = System.currentTimeMillis()
        // Treats expiresIn as seconds and subtracts a 120-second margin: expiresIn 3600 gives now
        // + 3,480,000 ms. Until this is called, localExpiringTime stays 0.
        localExpiringTime = nowTime + (expiresIn - 120) * 1000
    }
}
