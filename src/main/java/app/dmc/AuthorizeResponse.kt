package app.dmc

import com.google.gson.annotations.SerializedName


/**
 * The SerializedName names map the snake_case JSON keys onto these properties.
 */
data class AuthorizeResponse(
  @SerializedName("access_token") var accessToken: String,
  @SerializedName("refresh_token") var refreshToken: String,
  @SerializedName("expires_in") var expiresIn: Long,
  @SerializedName("token_type") var tokenType: String,
  @SerializedName("scope") var scope: String,
)
