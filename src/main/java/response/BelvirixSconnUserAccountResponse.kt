/*
 * Gson-mapped account reply in which every field is nullable, so absent keys simply stay null.
 */
package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName


/**
 * Property names differ from keys for userName ("username") and emailVerified ("email_verified");
 * others stays an unparsed JsonElement of any JSON shape.
 */
data class BelvirixSconnUserAccountResponse(
    @Expose @SerializedName("message") val message: String?,
    @Expose @SerializedName("username") val userName: String?,
    @Expose @SerializedName("sub") val sub: String?,
    @Expose @SerializedName("provider") val provider: String?,
    @Expose @SerializedName("email_verified") val emailVerified: Boolean?,
    @Expose @SerializedName("email") val email: String?,
    @Expose @SerializedName("organization") val organization: String?,
    @Expose @SerializedName("others") val others: com.google.gson.JsonElement?,
    @Expose @SerializedName("level") val level: Int?,
    @Expose @SerializedName("teacher") val teacher: Int?,
)
