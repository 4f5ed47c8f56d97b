package app.dmc

import gk.c_2

/**
 * The c_2 names map the snake_case JSON keys onto these properties.
 */
internal data class DMCAuthorizeResponse(
  @c_2("access_token") var accessToken: String,
  @c_2("refresh_token") var refreshToken: String,
  @c_2("expires_in") var expiresIn: Long,
  @c_2("token_type") var tokenType: String,
  @c_2("scope") var scope: String,
)
