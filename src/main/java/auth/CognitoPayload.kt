/*
 * Gson maps the claims of a decoded sign-in token onto these fields. Each field takes its JSON
 * claim name from SerializedName. Only email and userName are public. hasIdentities reports
 * whether the identities list holds any entry.
 */
package auth

import com.google.gson.annotations.SerializedName

data class CognitoPayload(
    @field:SerializedName("email_verified") private val emailVerified: Boolean,
    @field:SerializedName("identities") private val identities: List<Any>,
    @field:SerializedName("custom:fid") private val customFid: String,
    @field:SerializedName("token_use") private val tokenUse: String,
    @field:SerializedName("auth_time") private val authTime: Long,
    @field:SerializedName("exp") private val exp: Long,
    @field:SerializedName("iat") private val iat: Long,
    @field:SerializedName("jti") private val jti: String,
    @field:SerializedName("email") val email: String,
    @field:SerializedName("cognito:username") val userName: String
) {
    /** Google and Apple sign-ins link an identity; plain email accounts have none. */
    val hasIdentities: Boolean
        /**
         * Gson can leave a missing identities claim null despite the non-null type, so the null
         * check stays and the compiler warning is suppressed.
         */
        @Suppress("SENSELESS_COMPARISON")
        get() = identities != null && identities.isNotEmpty()
}
