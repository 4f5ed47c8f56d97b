/*
 * Gson-mapped reply carrying an existence flag and an optional message.
 */
package response

import com.google.gson.annotations.SerializedName


data class BelvirixSconnExistEmailResponse(
    @SerializedName("isExist") val isExist: Boolean,
    @SerializedName("message") val message: String?,
)
