package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The items of one digital content group, as its download needs them. */
data class EduDigitalContentsResponse(
    @Expose @SerializedName("items") val items: List<EduDigitalContentsItem>?,
)
