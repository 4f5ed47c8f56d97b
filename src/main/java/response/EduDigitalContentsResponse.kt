package response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** The files of one digital content group, as its download needs them. */
data class EduDigitalContentsResponse(
    @Expose @SerializedName("items") val items: List<ContentFile>?,
) {
    /** One downloadable file; [pw] is the encrypted password, empty or null when there is none. */
    data class ContentFile(
        @Expose @SerializedName("name") val name: String,
        @Expose @SerializedName("downloadUrl") val downloadUrl: String,
        @Expose @SerializedName("pw") val pw: String?,
        @Expose @SerializedName("contentName") val contentName: String,
        @Expose @SerializedName("doctype") val doctype: String,
        @Expose @SerializedName("protect") val protect: Boolean,
        @Expose @SerializedName("copyright") val copyright: String?,
    )
}
