package app.network.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** Store information of a brand: the copyright key its contents are protected with. */
data class ApiResponse(
    @Expose @SerializedName("copyrightKey") val copyrightKey: String?,
)
