package app.draroria

import com.google.gson.annotations.SerializedName

/** Error body of the courses site's OAuth token endpoint. */
class ErrorResponse {
    @SerializedName("error")
    var error: String? = null

    @SerializedName("error_description")
    var errorDescription: String? = null
}
