/*
 * Gson model of a token response read from snake_case JSON keys.
 */
package app.premium2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only accessToken can be read from outside this class.
 */
data class PremiumTokenResponse(
    @Expose @SerializedName("access_token") val accessToken: String,
    @Expose @SerializedName("expires_in") private val expires_in: Int,
    @Expose @SerializedName("token_type") private val token_type: String,
)
