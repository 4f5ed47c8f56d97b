package response

import gk.SerializedName

data class BelvirixSconnExistEmailResponse(
    @SerializedName("isExist") val isExist: Boolean,
    @SerializedName("message") val message: String?,
)
