package app.premium2

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

// Metadata of a premium content item
data class PremiumContents(
    @Expose @SerializedName("id") val id: String,
    @Expose @SerializedName("expireTime") private val expireTime: Long,
    @Expose @SerializedName("createTime") val createTime: Long,
    @Expose @SerializedName("publish") private val publish: Boolean,
    @Expose @SerializedName("images") val images: List<String>,
    @Expose @SerializedName("title") val title: String,
    @Expose @SerializedName("description") val description: String,
    @Expose @SerializedName("category") val category: String,
    @Expose @SerializedName("updateTime") val updateTime: Long,
    @Expose @SerializedName("contentSize") val contentSize: Long,
    @Expose @SerializedName("stickerCount") val stickerCount: Int,
    @Expose @SerializedName("subCategory") val subCategory: String?,
)
