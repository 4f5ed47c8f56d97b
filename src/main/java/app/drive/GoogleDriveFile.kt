package app.drive

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One Drive v3 file entry, with the fields the sync folder lookup asks for. */
data class GoogleDriveFile(
    @Expose @SerializedName("id") val id: String = "",
    @Expose @SerializedName("name") val name: String? = null,
    @Expose @SerializedName("mimeType") val mimeType: String? = null,
    @Expose @SerializedName("createdTime") val createdTime: String? = null,
    @Expose @SerializedName("modifiedTime") val modifiedTime: String? = null,
    @Expose @SerializedName("size") val size: String? = null,
    @Expose @SerializedName("parents") val parents: List<String>? = null,
    @Expose @SerializedName("trashed") val trashed: Boolean = false,
    @Expose @SerializedName("appProperties") val appProperties: Map<String, String>? = null
) {
    /** The Drive file id under the name the download manager uses. */
    val fileId: String get() = id
}
