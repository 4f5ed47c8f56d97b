package app.premium2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

// Download information of a premium content item
data class PremiumDownloadContents(
    @Expose @SerializedName("content") val content: String,
    @Expose @SerializedName("fileName") private val fileName: String,
    @Expose @SerializedName("url") private val url: String,
    @Expose @SerializedName("pw") val pw: String?,
    @Expose @SerializedName("copyright") val copyright: String?,
    @Expose @SerializedName("type") private val type: String,
    @Expose @SerializedName("protect") private val protect: Boolean,
)
