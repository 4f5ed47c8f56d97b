package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The digital contents the account may download. */
data class ElveTiaListResponse(
    @Expose @SerializedName("contents") val contents: List<EduDigitalContentsItem>?,
)
