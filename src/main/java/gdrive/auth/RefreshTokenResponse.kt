/*
 * Gson model of the token endpoint's refresh reply, mapping its snake_case JSON names through
 * SerializedName; TokenInfo.updateFromRefresh reads it.
 */
package gdrive.auth

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RefreshTokenResponse(
    @Expose @SerializedName("access_token") val accessToken: String,
    @Expose @SerializedName("id_token") val idToken: String,
    @Expose @SerializedName("expires_in") val expiresIn: Long,
    @Expose @SerializedName("token_type") val tokenType: String?,
    @Expose @SerializedName("scope") val scope: String?,
    @Expose @SerializedName("error") val errorMsg: String?,
)
